package app.config;

import sdk.call.AuthMode;

/** Holds the authentication mode; nothing sets one, so it stays NORMAL. */
public class AnonymousModeHolder {
    private static final AnonymousModeHolder instance = new AnonymousModeHolder();
    private AuthMode authMode = AuthMode.NORMAL;

    public static AnonymousModeHolder getInstance() {
        return instance;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }
}
