/*
 * Single shared dispatcher for call work, with a helper that skips posting once a call has ended.
 */
package app.call;

import sdp.Dispatcher;

public final class CallDispatcher extends Dispatcher {

    public static final Companion Companion = new Companion();

    private static final CallDispatcher instance = new CallDispatcher();

    public static final CallDispatcher getInstance() {
        return instance;
    }


    /** Posts the runnable unless the given call has already ended. */
    public final void runUnlessEnded(Runnable runnable, AbstractCall call) {
        CallState callState;
        CallState.CallStatus status;
        // A null call, or a call with no state, counts as not ended, so the runnable is still
        // posted. Only ENDED suppresses it: ON_HOLD or UNKNOWN, for example, still post.
        if (call != null && (callState = call.getState()) != null) {
            status = callState.getState();
        } else {
            status = null;
        }
        if (status != CallState.CallStatus.ENDED) {
            handler.post(runnable);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final CallDispatcher getInstance() {
            return CallDispatcher.getInstance();
        }
    }

    private CallDispatcher() {
    }
}
