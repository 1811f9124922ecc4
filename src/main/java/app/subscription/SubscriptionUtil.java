package app.subscription;

import qc.a0_2;
import qc.e_2;

public class SubscriptionUtil {
    /**
     * Cancels the first call whose tag equals the given one, looking through the first call list before the second.
     * @param container the object holding the call lists
     * @param callId the tag to match
     */
    public static void cancelMatching(a0_2 container, Object callId) {
        // Stops at the first match, so at most one call is cancelled, and the second list is
        // searched only when the first has none. callId must not be null.
        for (e_2 call : container.p().g()) {
            if (callId.equals(call.c().j())) {
                call.cancel();
                return;
            }
        }

        for (e_2 call : container.p().h()) {
            if (callId.equals(call.c().j())) {
                call.cancel();
                return;
            }
        }
    }
}
