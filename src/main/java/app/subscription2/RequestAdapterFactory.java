/*
 * Returns a new subscription adapter whose class matches the authentication mode currently held by
 * AnonymousModeHolder, with one adapter class for each of the four listed modes.
 */
package app.subscription2;

import app.config.AnonymousModeHolder;

public class RequestAdapterFactory
{

    public static SubscriptionRequestAdapter createAdapter(){
        // A mode with no case below leaves this null, and that null is what the method returns.
        SubscriptionRequestAdapter requestAdapter = null;
        AnonymousModeHolder modeHolder = AnonymousModeHolder.getInstance();
        switch(modeHolder.getAuthMode()){

            case NORMAL:
                requestAdapter = new RegularRequestAdapter();
                break;
            case TOKEN_BASED_ANONYMOUS:
                requestAdapter = new TokenBasedAnonymousCallAdapter();
                break;
            case REGULAR_ANONYMOUS:
               requestAdapter = new AnonymousCallAdapter();
                break;
            case HMAC_TOKEN_BASED_AUTH:
               requestAdapter = new TokenBasedRequestAdapter();
                break;

        }
        return requestAdapter;
    }
}
