package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import app.config.AnonymousModeHolder;

import sdk.call.AuthMode;
import sdk.call.LogLevel;

/**
 * Picks the call service that matches the current login type.
 */
public final class CallServiceFactory {

    public static final CallServiceFactory INSTANCE = new CallServiceFactory();

    private CallServiceFactory(){
    }

    /** Returns CallMeService for anonymous logins, CallManager for normal and
     * HMAC token based logins, and null for any other login type.
     */
    public static final CallServiceBase createService(){

        // Auth mode is read fresh on every call, so a mode change takes effect on the next
        // createService.
        if (AnonymousModeHolder.getInstance().getAuthMode()== AuthMode.REGULAR_ANONYMOUS ||
                AnonymousModeHolder.getInstance().getAuthMode()== AuthMode.TOKEN_BASED_ANONYMOUS){
            return CallMeService.Companion.getOrCreateInstance();

        } else if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.NORMAL) {
            return CallManager.Companion.getInstance();

        } else if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.HMAC_TOKEN_BASED_AUTH){
            return CallManager.Companion.getInstance();

        } else {
            // Any other auth mode, including a null one, is logged and yields null, so callers
            // must check the result before use.
            LogManager.log(LogLevel.ERROR, "CallServiceFactory", "Unsupported LoginType");
            return null;
        }

    }

}
