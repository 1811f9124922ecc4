package app.call;

import java.util.Map;

import sdk.call.ErrorInfo;

/**
 * Callbacks from a call. AbstractCall invokes them only when a listener is set, and posts most of
 * them through the dispatcher. onCallInfo receives the keys action, type, callId and time.
 */
public interface CallListener {
	void onIncomingCallCreated(IncomingCall incomingCall);

	void onUnmuteFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onConferenceCreated(OutgoingCall outgoingCall);

	void onCallAnswered(AbstractCall abstractCall);

	void onCallFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onCallInfo(AbstractCall abstractCall, Map<String, String> map);

	void onCallStarted(AbstractCall abstractCall);

	void onConferenceFailed(OutgoingCall outgoingCall, ErrorInfo errorInfo);

	void onCallHeld(IncomingCall incomingCall);

	void onAudioFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onCallResumed(IncomingCall incomingCall);

	void onResumeFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onCallEnded(IncomingCall incomingCall);

	void onMuteFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onTransferFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onMuted(AbstractCall abstractCall);

	void onUnmuted(AbstractCall abstractCall);

	void onStateChanged(AbstractCall abstractCall, CallState callState);

	void onHoldFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onTransferred(IncomingCall incomingCall);

	void onMergeFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onEndFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	/**
	 * The attributes passed here are a new object each time, not the call's stored field.
	 */
	void onMediaStateChanged(AbstractCall abstractCall, MediaAttributes mediaAttributes);

	void onMuteSucceeded(AbstractCall abstractCall);

	void onInvalidState(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onUnmuteSucceeded(AbstractCall abstractCall);
}
