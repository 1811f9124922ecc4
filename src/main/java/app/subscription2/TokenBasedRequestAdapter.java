/*
 * Sends subscription requests in HMAC token-based mode. It uses the same user subscription URL as
 * RegularRequestAdapter with no extra parameter, and appends the SDK token for unsubscribe and
 * resubscribe.
 */
package app.subscription2;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.ClientInfo;
import app.config.MediaConfig;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;

public class TokenBasedRequestAdapter extends  SubscriptionRequestAdapter{

    private final String tag  = "TokenBasedRequestAdapter";

    @Override
    public void subscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE,tag,"Token Based Subscription Request send");
        sendPostRequest(getSubscriptionUrl(), mediaConfig, responseHandler);
    }

    @Override
    public void unsubscribe(ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag,"Token Based UnSubscription Request send");
        // DELETE and PUT target the token-specific resource, and the token is read from SdkConfig
        // each time the method runs.
        sendDeleteRequest(getSubscriptionUrl() + "/" + SdkConfig.getInstance().getToken(), responseHandler);
    }

    @Override
    public void resubscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Token Based ReSubscription Request send");
        sendPutRequest(getSubscriptionUrl()+"/"+ SdkConfig.getInstance().getToken(), mediaConfig, responseHandler);
    }

    protected String getSubscriptionUrl(){
        // The URL is built as server URL + context path +
        // /rest/version/1/user/<username>/subscription, using the username current at the time of
        // the call.
        return ClientInfo.getServerUrl()+ClientInfo.getContextPath()+ "/rest/version/1/user/"+SdkConfig.getInstance().getUsername()+"/subscription";
    }
}
