/*
 * Sends subscription requests in normal login mode: it posts to the user subscription URL to
 * subscribe, and addresses the token-specific resource under it with DELETE to unsubscribe or PUT
 * to resubscribe.
 */
package app.subscription2;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.ClientInfo;
import app.config.MediaConfig;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;

class RegularRequestAdapter extends SubscriptionRequestAdapter{

    private final String tag  = "SPiDRRegularRequestAdapter";

    @Override
    public void subscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Regular Subscription Request send");
        sendPostRequest(getSubscriptionUrl(), mediaConfig, responseHandler);
    }

    @Override
    public void unsubscribe(ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Regular UnSubscription Request send");
        sendDeleteRequest(getSubscriptionUrl() + "/" + SdkConfig.getInstance().getToken(), responseHandler);
    }

    @Override
    public void resubscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Regular ReSubscription Request send");
        sendPutRequest(getSubscriptionUrl()+"/"+ SdkConfig.getInstance().getToken(), mediaConfig, responseHandler);
    }

    protected String getSubscriptionUrl(){
        // Same shape as the anonymous URL but under the user path: server URL + context path +
        // /rest/version/1/user/<username>/subscription, read fresh from the configuration on every
        // call.
        return ClientInfo.getServerUrl()+ClientInfo.getContextPath()+ "/rest/version/1/user/"+SdkConfig.getInstance().getUsername()+"/subscription";
    }

}
