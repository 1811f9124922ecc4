/*
 * Creates a fresh CallAdapter for the auth mode that AnonymousModeHolder currently reports, one
 * new instance per createAdapter call.
 */
package app.call.adapter;

import sdk.call.AuthMode;

import app.config.AnonymousModeHolder;

// Returns the correct CallAdapter subclass based on AnonymousModeHolder.authMode.

public final class CallAdapterFactory {
    public static final CallAdapterFactory INSTANCE = new CallAdapterFactory();

    private CallAdapterFactory() { }

    public static final CallAdapter createAdapter() {
        AuthMode authMode = AnonymousModeHolder.getInstance().getAuthMode();
        // A null mode, or any mode without a case below, yields null, so callers must check the
        // result before use.
        if (authMode == null) return null;
        switch (authMode) {
            case NORMAL:             return new RegularCallAdapter();
            case REGULAR_ANONYMOUS:  return new AnonymousCallAdapter();
            case HMAC_TOKEN_BASED_AUTH:    return new TokenCallRequestAdapter();
            case TOKEN_BASED_ANONYMOUS:   return new RegularCallRequestAdapter();
            default:
                break;
        }
        return null;
    }
}
