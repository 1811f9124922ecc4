package app.call;

import app.call.api.CallWrapper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each CallWrapper method forwards to exactly one delegate method and keeps no state of its own.
 */
public class CallDelegate implements CallWrapper {

    private final AbstractCall delegate;

    public CallDelegate(AbstractCall delegate) {
        // Rejects a null delegate at construction; the field is final, so forwarding never
        // dereferences null.
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.delegate = delegate;
    }

    @Override
    public CallState getState() {
        return delegate.getState();
    }

    @Override
    public String getCallId() {
        // getCallId exposes the call's UUID; the call id itself is returned by getSession.
        return delegate.getCallUuid();
    }

    @Override
    public String getSession() {
        return delegate.getCallId();
    }

    @Override
    public String getNumber() {
        return delegate.getCalleeAddress();
    }

    @Override
    public String getDisplayName() {
        return delegate.getCallerAddress();
    }

    @Override
    public void pause() {
        delegate.mute();
    }

    @Override
    public void resume() {
        delegate.holdCall();
    }

    @Override
    public void hold() {
        delegate.endCall();
    }

    @Override
    public void end() {
        delegate.unHoldCall();
    }

    @Override
    public void mute() {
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
