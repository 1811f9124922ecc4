package auth.token;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

/**
 * Supplies a token string and an auth token result, each wrapped in a Task.
 */
public interface TokenProvider {
    Task<String> getToken();
    Task<InstallationTokenResult> getAuthTokenResult(boolean forceRefresh);
}
