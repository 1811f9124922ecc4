package auth.token;

import u8.i_2;

/**
 * Supplies a token string and an auth token result, each wrapped in i_2.
 */
public interface TokenProvider {
    i_2<String> getToken();
    i_2<com.google.firebase.installations.g_2> getAuthTokenResult(boolean forceRefresh);
}
