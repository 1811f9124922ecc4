package app.call;

import calls.Call;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each Call method forwards to exactly one delegate method and keeps no state of its own.
 */
public class CallDelegate implements Call {

    private final AbstractCall delegate;

    public CallDelegate(AbstractCall delegate) {
        // Rejects a null delegate at construction; the field is final, so forwarding never
        // dereferences null.
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.delegate = delegate;
    }

    @Override
    public CallState getCallState() {
        return delegate.getState();
    }

    @Override
    public String getId() {
        // getId exposes the call's UUID; the call id itself is returned by getCallId.
        return delegate.getCallUuid();
    }

    @Override
    public String getCallId() {
        return delegate.getCallId();
    }

    @Override
    public String getCalleeAddress() {
        return delegate.getCalleeAddress();
    }

    @Override
    public String getCallerAddress() {
        return delegate.getCallerAddress();
    }

    @Override
    public void mute() {
        delegate.mute();
    }

    @Override
    public void hold() {
        delegate.holdCall();
    }

    @Override
    public void end() {
        delegate.endCall();
    }

    @Override
    public void unhold() {
        delegate.unHoldCall();
    }

    @Override
    public void unmute() {
        delegate.unMuteCall();
    }

    @Override
    public boolean isMuted() {
        return delegate.isMuted();
    }

    @Override
    public boolean sendDtmf(char digit) {
        return delegate.sendDtmf(digit);
    }
}
