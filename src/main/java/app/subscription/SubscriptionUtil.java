package app.subscription;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class SubscriptionUtil {
    /**
     * Cancels the first call whose tag equals the given one, looking through the queued calls before the running ones.
     * @param client the client whose dispatcher holds the calls
     * @param tag the tag to match
     */
    public static void cancelMatching(OkHttpClient client, Object tag) {
        // Stops at the first match, so at most one call is cancelled, and the running calls are
        // searched only when no queued call matches. tag must not be null.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                return;
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                return;
            }
        }
    }
}
