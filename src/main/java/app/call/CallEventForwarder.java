/*
 * Adapts low-level call events to the application's listener: each CallListener callback becomes
 * one call on the ApplicationCallListener given at construction, with the call object replaced by
 * a wrapper from the shared CallWrapperFactory instance. Callbacks that carry an AbstractCall
 * check it for null and pass null on instead of wrapping it. Callbacks that carry an IncomingCall
 * or OutgoingCall hand it straight to wrapIncoming or wrapOutgoing. Error info, states, media
 * attributes and info maps are passed on as received, and nothing is stored between callbacks, so
 * the forwarder keeps no state beyond its target listener.
 */
package app.call;

import java.util.Map;

import calls.ApplicationCallListener;

import sdk.call.ErrorInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CallEventForwarder implements CallListener {
	/**
	 * Holds no members; it is built through the marker constructor because its no-argument
	 * constructor is private.
	 */
	public static final CallEventForwarderCompanion companion = new CallEventForwarderCompanion(null);
    /**
     * Target for every forwarded event; set once in the constructor and never replaced.
     */
    private final ApplicationCallListener applicationListener;
    
    /**
     * Rejects a null listener at once through Intrinsics, so every forwarding method can call it
     * without a null check.
     */
    public CallEventForwarder(ApplicationCallListener applicationListener) {
        Intrinsics.checkNotNullParameter(applicationListener, "applicationListener");
        this.applicationListener = applicationListener;
    }

    public static final class CallEventForwarderCompanion {
        private CallEventForwarderCompanion() {
        }

        public CallEventForwarderCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void onEndSucceeded(AbstractCall abstractCall) {
        // The null check comes before wrap, so a missing call reaches endCallSucceeded as null
        // rather than as a wrapper; every AbstractCall callback below repeats this pattern.
        this.applicationListener.endCallSucceeded(abstractCall != null ? CallWrapperFactory.instance.wrap(abstractCall) : null);
    }

    @Override
    public void onUnholdSucceeded(AbstractCall abstractCall) {
        this.applicationListener.unHoldCallSucceed(abstractCall != null ? CallWrapperFactory.instance.wrap(abstractCall) : null);
    }

    @Override
    public void onAcceptSucceeded(IncomingCall incomingCall) {
        // An IncomingCall goes to wrapIncoming without a null check, so a null incoming call is
        // handled however the factory handles it.
        this.applicationListener.acceptCallSucceed(CallWrapperFactory.instance.wrapIncoming(incomingCall));
    }

    @Override
    public void onRejectFailed(IncomingCall incomingCall, ErrorInfo error) {
        // Failure callbacks pass the ErrorInfo on untouched, alongside the wrapper.
        this.applicationListener.rejectCallFailed(CallWrapperFactory.instance.wrapIncoming(incomingCall), error);
    }

    @Override
    public void onIgnoreSucceeded(IncomingCall incomingCall) {
        this.applicationListener.ignoreSucceed(CallWrapperFactory.instance.wrapIncoming(incomingCall));
    }

    @Override
    public void onRingingFeedbackSucceeded(IncomingCall incomingCall) {
        this.applicationListener.ringingFeedbackSucceeded(CallWrapperFactory.instance.wrapIncoming(incomingCall));
    }

    @Override
    public void onCallInfo(AbstractCall abstractCall, Map<String, String> map) {
        // The info map is handed on as the same object the event supplied.
        this.applicationListener.callAdditionalInfoChanged(abstractCall != null ? CallWrapperFactory.instance.wrap(abstractCall) : null, map);
    }

    @Override
    public void onIgnoreFailed(IncomingCall incomingCall, ErrorInfo error) {
        this.applicationListener.ignoreFailed(CallWrapperFactory.instance.wrapIncoming(incomingCall), error);
    }

    @Override
    public void onEstablishSucceeded(OutgoingCall outgoingCall) {
        // Establish results use the wrapper made by wrapOutgoing rather than the generic wrap.
        this.applicationListener.establishCallSucceeded(CallWrapperFactory.instance.wrapOutgoing(outgoingCall));
    }

    @Override
    public void onUnholdFailed(AbstractCall call, ErrorInfo errorInfo) {
        this.applicationListener.unHoldCallFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, errorInfo);
    }

    @Override
    public void onEstablishFailed(OutgoingCall outgoingCall, ErrorInfo error) {
        this.applicationListener.establishCallFailed(CallWrapperFactory.instance.wrapOutgoing(outgoingCall), error);
    }

    @Override
    public void onMuteFailed(AbstractCall call, ErrorInfo error) {
        this.applicationListener.muteCallFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, error);
    }

    @Override
    public void onMediaStateChanged(AbstractCall call, MediaAttributes mediaAttributes) {
        this.applicationListener.mediaAttributesChanged(call != null ? CallWrapperFactory.instance.wrap(call) : null, mediaAttributes);
    }

    @Override
    public void onHoldFailed(AbstractCall call, ErrorInfo error) {
        this.applicationListener.holdCallFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, error);
    }

    @Override
    public void onAcceptFailed(IncomingCall incomingCall, ErrorInfo error) {
        this.applicationListener.acceptCallFailed(CallWrapperFactory.instance.wrapIncoming(incomingCall), error);
    }

    @Override
    public void onRejectSucceeded(IncomingCall incomingCall) {
        this.applicationListener.rejectCallSuccedded(CallWrapperFactory.instance.wrapIncoming(incomingCall));
    }

    @Override
    public void onJoinFailed(AbstractCall call, ErrorInfo error) {
        this.applicationListener.joinFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, error);
    }

    @Override
    public void onStateChanged(AbstractCall call, CallState callState) {
        // The CallState is passed through unchanged, so the application sees the same status
        // object the call reported.
        this.applicationListener.callStatusChanged(call != null ? CallWrapperFactory.instance.wrap(call) : null, callState);
    }

    @Override
    public void onJoinSucceeded(AbstractCall call) {
        this.applicationListener.joinSucceeded(call != null ? CallWrapperFactory.instance.wrap(call) : null);
    }

    @Override
    public void onHoldSucceeded(AbstractCall call) {
        this.applicationListener.holdCallSucceed(call != null ? CallWrapperFactory.instance.wrap(call) : null);
    }

    @Override
    public void onRingingFeedbackFailed(IncomingCall incomingCall, ErrorInfo error) {
        this.applicationListener.ringingFeedbackFailed(CallWrapperFactory.instance.wrapIncoming(incomingCall), error);
    }

    @Override
    public void onUnmuteFailed(AbstractCall call, ErrorInfo error) {
        this.applicationListener.unMuteCallFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, error);
    }

    @Override
    public void onEndFailed(AbstractCall call, ErrorInfo error) {
        this.applicationListener.endCallFailed(call != null ? CallWrapperFactory.instance.wrap(call) : null, error);
    }

    @Override
    public void onMuteSucceeded(AbstractCall call) {
        this.applicationListener.muteCallSucceed(call != null ? CallWrapperFactory.instance.wrap(call) : null);
    }

    @Override
    public void onUnmuteSucceeded(AbstractCall call) {
        this.applicationListener.unMuteCallSucceed(call != null ? CallWrapperFactory.instance.wrap(call) : null);
    }
	
	@Override
	public void onIncomingCallCreated(IncomingCall incomingCall) {
		// New incoming calls are wrapped the same way as other incoming-call events, so the
		// application's incomingCall receives a wrapIncoming wrapper.
		this.applicationListener.incomingCall(CallWrapperFactory.instance.wrapIncoming(incomingCall));
	}
}
