/*
 * Receives the session-status result for a new incoming call, stores it on the call, then tells
 * the application about the call through the dispatcher.
 */
package app.call.handler;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.CallDispatcher;
import app.call.CallListener;
import app.call.CallResultListener;
import app.call.CallState;
import app.call.IncomingCall;

public final class IncomingCallCallback implements CallResultListener {
    private static final String TAG = "IncomingCallHandler";

    private final IncomingCall call;
    private final CallDispatcher dispatcher;
    private final CallListener listener;

    IncomingCallCallback(IncomingCall call, CallDispatcher dispatcher, CallListener listener) {
        this.call = call;
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void onCallResult(CallState state, ErrorInfo error) {
        // The state is applied on the calling thread before the post, so the listener already sees
        // the updated state when it runs.
        call.applyCallState(state);

        Runnable callback = () -> {
            LogManager.log(LogLevel.TRACE, TAG, "Send callback to application layer for incoming call");
            if (listener != null) {
                listener.onIncomingCallCreated(call);
            }
        };
        // The listener runs on whatever thread the dispatcher uses. A null listener still gets a
        // posted task, which only logs.
        dispatcher.post(callback);
    }
}
