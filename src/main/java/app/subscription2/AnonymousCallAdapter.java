/*
 * Sends subscription requests in regular anonymous mode. subscribe posts to the anonymous
 * subscription URL, while unsubscribe and resubscribe append the SDK token to that URL and send
 * DELETE or PUT. The base class reports any failure to the response handler.
 */
package app.subscription2;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.ClientInfo;
import app.config.MediaConfig;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;

public class AnonymousCallAdapter extends  SubscriptionRequestAdapter{

    private final String tag  = "AnonymousCallRequestAdapter";

    @Override
    public void subscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE,tag,"Anonymous call Subscription Request send");
        sendPostRequest(getSubscriptionUrl(), mediaConfig, responseHandler);
    }

    @Override
    public void unsubscribe(ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE,tag,"Anonymous call UnSubscription Request send");
        // The token is read from SdkConfig at call time, so it must already hold the token of the
        // subscription being removed.
        sendDeleteRequest(getSubscriptionUrl() + "/" + SdkConfig.getInstance().getToken(), responseHandler);
    }

    @Override
    public void resubscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Anonymous call ReSubscription Request send");
        sendPutRequest(getSubscriptionUrl()+"/"+ SdkConfig.getInstance().getToken(), mediaConfig, responseHandler);
    }

    protected String getSubscriptionUrl(){
        // The URL is rebuilt on every call from the server URL, context path and current username,
        // so configuration changes apply to the next request.
        return ClientInfo.getServerUrl()+ClientInfo.getContextPath() +"/rest/version/1/anonymous/"+SdkConfig.getInstance().getUsername()+"/subscription";
    }
}
