/*
 * Receives every outcome and event of a call: lifecycle results such as accept, reject, hold, join
 * and end, each with a succeeded and a failed variant carrying ErrorInfo, plus state, media and
 * info events. AbstractCall delivers state, media and info events from tasks posted to its
 * dispatcher, and mute and unmute results through dispatcher.runUnlessEnded.
 */
package app.call;

import java.util.Map;

import sdk.call.ErrorInfo;

public interface CallListener {
	void onIncomingCallCreated(IncomingCall incomingCall);

	void onUnmuteFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onEstablishSucceeded(OutgoingCall outgoingCall);

	void onUnholdSucceeded(AbstractCall abstractCall);

	void onRejectFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	/**
	 * Gets the action, type, callId and time map built in onSessionUpdate.
	 */
	void onCallInfo(AbstractCall abstractCall, Map<String, String> map);

	void onEndSucceeded(AbstractCall abstractCall);

	void onEstablishFailed(OutgoingCall outgoingCall, ErrorInfo errorInfo);

	void onAcceptSucceeded(IncomingCall incomingCall);

	void onMuteFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onIgnoreSucceeded(IncomingCall incomingCall);

	void onIgnoreFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onRingingFeedbackSucceeded(IncomingCall incomingCall);

	void onEndFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onRingingFeedbackFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onHoldSucceeded(AbstractCall abstractCall);

	void onJoinSucceeded(AbstractCall abstractCall);

	/**
	 * The CallState passed here is a snapshot taken when the change was applied, not the call's
	 * live state object.
	 */
	void onStateChanged(AbstractCall abstractCall, CallState callState);

	void onJoinFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onRejectSucceeded(IncomingCall incomingCall);

	void onAcceptFailed(IncomingCall incomingCall, ErrorInfo errorInfo);

	void onHoldFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	/**
	 * AbstractCall passes a new MediaAttributes built from its current attributes on each change.
	 */
	void onMediaStateChanged(AbstractCall abstractCall, MediaAttributes mediaAttributes);

	void onMuteSucceeded(AbstractCall abstractCall);

	void onUnholdFailed(AbstractCall abstractCall, ErrorInfo errorInfo);

	void onUnmuteSucceeded(AbstractCall abstractCall);
}
