package app.subscription;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class SubscriptionUtil {
    /**
     * Cancels the first call whose tag equals the given one, looking through the first call list before the second.
     * @param container the object holding the call lists
     * @param callId the tag to match
     */
    public static void cancelMatching(OkHttpClient container, Object callId) {
        // Stops at the first match, so at most one call is cancelled, and the second list is
        // searched only when the first has none. callId must not be null.
        for (Call call : container.dispatcher().queuedCalls()) {
            if (callId.equals(call.request().tag())) {
                call.cancel();
                return;
            }
        }

        for (Call call : container.dispatcher().runningCalls()) {
            if (callId.equals(call.request().tag())) {
                call.cancel();
                return;
            }
        }
    }
}
