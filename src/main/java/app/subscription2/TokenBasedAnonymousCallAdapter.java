/*
 * Sends subscription requests in token-based anonymous mode. It uses the same anonymous
 * subscription URL as AnonymousCallAdapter but adds a tokenrealm query parameter, taken from the
 * SDK config, to every request.
 */
package app.subscription2;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.ClientInfo;
import app.config.MediaConfig;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;

public class TokenBasedAnonymousCallAdapter extends  SubscriptionRequestAdapter{

    private final String tag  = "TokenBaseAnonymousCallRequestAdapter";

    @Override
    public void subscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE,tag,"Token Base Anonymous Subscription Request send");
        // The realm goes straight onto the base URL for subscribe, giving
        // .../subscription?tokenrealm=<realm>.
        sendPostRequest(getSubscriptionUrl()+"?tokenrealm="+SdkConfig.getInstance().getRealm(), mediaConfig, responseHandler);
    }

    @Override
    public void unsubscribe(ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag,"Token Base Anonymous UnSubscription Request send");
        // The query string comes after the token path segment, as in
        // .../subscription/<token>?tokenrealm=<realm>.
        sendDeleteRequest(getSubscriptionUrl() + "/" + SdkConfig.getInstance().getToken()+"?tokenrealm="+SdkConfig.getInstance().getRealm(), responseHandler);
    }

    @Override
    public void resubscribe(MediaConfig mediaConfig, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.TRACE, tag, "Token Base Anonymous ReSubscription Request send");
        sendPutRequest(getSubscriptionUrl()+"/"+ SdkConfig.getInstance().getToken()+"?tokenrealm="+SdkConfig.getInstance().getRealm(), mediaConfig, responseHandler);
    }

    protected String getSubscriptionUrl(){
        return ClientInfo.getServerUrl()+ClientInfo.getContextPath() +"/rest/version/1/anonymous/"+SdkConfig.getInstance().getUsername()+"/subscription";
    }
}
