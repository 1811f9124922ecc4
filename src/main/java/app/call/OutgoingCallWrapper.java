/*
 * Wraps an OutgoingCall for the application; connect calls startCall, which posts an audio-only
 * establish to the call's dispatcher.
 */
package app.call;

import calls.CallWrapperListener;

import kotlin.jvm.internal.Intrinsics;

public final class OutgoingCallWrapper extends CallDelegate implements CallWrapperListener {
    private final OutgoingCall outgoingCall;

    public OutgoingCallWrapper(OutgoingCall delegate) {
        super(delegate);
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.outgoingCall = delegate;
    }

    @Override
    public void connect() {
        this.outgoingCall.startCall();
    }
}
