package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class AnonymousCall extends OutgoingCall {

    public static final Companion companion = new Companion();

    private boolean withVideo;
    private boolean withAudio;
    private FailureCallback listener2;

    protected AnonymousCall(FailureCallback listener2) {
        super(null, null, null, null);
        this.listener2 = listener2;
    }

    private static final void retryRegistration(AnonymousCall this$0) {

        // Reads the media flags that startCall stored just before posting this.
        this$0.establishCall(this$0.withVideo, this$0.withAudio, null);
    }


    public final void onRegistrationFailed() {
        LogManager.log(LogLevel.ERROR, "AnonymousCall", "Anonymous Registration Failed!!");
        final FailureCallback failureCallback = listener2;
        if (failureCallback != null) {
            // Failure is reported as code 4002 only if a callback is set; otherwise it is only
            // logged.
            failureCallback.onFail(new ErrorInfo(4002, "Registration failed"));
        }
    }

    public final void onRegistered() {
        // The WebRTC call is initialised before the success callback fires.
        initWebRtcCall();
        final FailureCallback successCallback = listener2;
        if (successCallback != null) {
            successCallback.onSuccess();
        }
    }

    @Override
    public void startCall() {
        // startCall always requests audio without video; registration then proceeds on the
        // dispatcher.
        withVideo = false;
        withAudio = true;
        getDispatcher().post(() -> retryRegistration(this));
    }

    public static final class Companion {
        private Companion() {
        }

    }

}
