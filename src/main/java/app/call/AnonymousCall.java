/*
 * Outgoing call made without a regular login. Registration results arrive through onRegistered or
 * onRegistrationFailed, and both report to the single callback given at construction. startCall
 * sets the media flags and posts call establishment to the dispatcher.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class AnonymousCall extends OutgoingCall {

    public static final Companion companion = new Companion();

    private boolean withVideo;
    private boolean audioOnly;
    /**
     * Receives both outcomes: onFail when registration fails, and onSuccess after registration. If
     * it is null, a failure is only logged and success passes silently.
     */
    private FailureCallback registrationCallback;

    protected AnonymousCall(FailureCallback registrationCallback) {
        super(null, null, null, null);
        this.registrationCallback = registrationCallback;
    }

    private static final void establish(AnonymousCall call) {

        // The flags are read when the posted task runs, not at the moment startCall was called.
        call.establishCall(call.withVideo, call.audioOnly, null);
    }


    public final void onRegistrationFailed() {
        LogManager.log(LogLevel.ERROR, "AnonymousCall", "Anonymous Registration Failed!!");
        final FailureCallback failureCallback = registrationCallback;
        if (failureCallback != null) {
            failureCallback.onFail(new ErrorInfo(4002, "Registration failed"));
        }
    }

    public final void onRegistered() {
        // The WebRTC call is set up before success is reported to the callback.
        initWebRtcCall();
        final FailureCallback successCallback = registrationCallback;
        if (successCallback != null) {
            successCallback.onSuccess();
        }
    }

    @Override
    public void startCall() {
        // startCall always requests audio without video; the call is then established on the
        // dispatcher.
        withVideo = false;
        audioOnly = true;
        getDispatcher().post(() -> establish(this));
    }

    public static final class Companion {
        private Companion() {
        }

    }

}
