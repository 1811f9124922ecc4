/*
 * Represents one outgoing call and drives its start: startCall or startAudioOnlyCall posts a task
 * to the dispatcher, which checks that the call is still INITIAL and then queues a
 * WebRtcCallRequest on the command queue. In any other state, the establish-failed notice goes to
 * the listener through the dispatcher and the call is disposed as ENDED. The constructor creates
 * the WebRTC call object unless the call is in anonymous mode with ClientInfo enabled.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.operation.CallOperation;
import app.call.operation.WebRtcCallRequest;

import com.ixroto.mobile.core.webrtc.WebRtcCallManager;

import app.config.AnonymousModeHolder;
import app.config.ClientInfo;

import java.util.Map;

import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class OutgoingCall extends AbstractCall {
	public static final OutgoingCallCompanion Companion = new OutgoingCallCompanion(null);
    private String fromAddress;
    private String toAddress;
	private String sessionId;
	private String callId2;

    /**
     * initWebRtcCall is skipped only when isAnonymousMode and ClientInfo.isEnabled are both true;
     * for example, a regular anonymous session with ClientInfo disabled still creates a WebRTC
     * call.
     */
    public OutgoingCall(String callId, String from, String to, CallListener listener) {
        super(CallDirection.OUTGOING, callId);
        this.fromAddress = from;
        this.toAddress = to;
        this.listener = listener;
        if (!isAnonymousMode() || !ClientInfo.isEnabled()) {
			initWebRtcCall();
		}
    }

	protected final void establishCall( boolean video, boolean audioOnly, Map<String, String> map) {
        LogManager.log(LogLevel.INFO, "OutgoingCall", "Establishing call between {" + this.fromAddress + ":" + this.toAddress + '}');
		// Records the creation time as a callMetric session update before the request is queued.
		onSessionUpdate("callMetric", "callCreate", System.currentTimeMillis());
		// audioOnly takes priority over video: (video=true, audioOnly=true) gives CST_AUDIO_ONLY,
		// (true, false) gives CST_VIDEO and (false, false) gives CST_AUDIO.
		CallOperation.CallType type = audioOnly ? CallOperation.CallType.CST_AUDIO_ONLY : video ? CallOperation.CallType.CST_VIDEO : CallOperation.CallType.CST_AUDIO;
		WebRtcCallRequest operation = new WebRtcCallRequest(this, type,map);
		getCommandQueue().addOperation(operation);
    }

	public final void initWebRtcCall() {
		setWebRTCCall(WebRtcCallManager.Companion.getOrCreate().createCall(this));
	}

	private final void failEstablish(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, "OutgoingCall", "Establish call Failed");
        getDispatcher().runUnlessEnded(() -> {
            notifyEstablishFailed(this, error);
        }, this);
        // The call is disposed right after the failure notice is handed to runUnlessEnded, with
        // status ENDED, the error's message and code 9906.
        disposeCall(new CallState(CallState.CallStatus.ENDED, error.getMessage(), 9906));
    }

    public void startCall() {
		startAudioOnlyCall(null);
	}

	private final boolean isAnonymousMode() {
		boolean isAnonymousCall = false;
		// Only the two anonymous AuthMode values count; any other mode is treated as not
		// anonymous.
		if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.TOKEN_BASED_ANONYMOUS || AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS) {
			isAnonymousCall = true;
		}
		return isAnonymousCall;
	}

	public final void startAudioOnlyCall(Map<String, String> map) {
        LogManager.log(LogLevel.TRACE, "OutgoingCall", "Start Audio Only Outgoing call");
        getDispatcher().post(() -> {
            establishIfInitial(this, map);
        });
    }

	public static final class OutgoingCallCompanion {
        private OutgoingCallCompanion() {
        }

        public OutgoingCallCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final void notifyEstablishFailed(OutgoingCall outgoingCallSession, ErrorInfo error) {
        Intrinsics.checkNotNullParameter(outgoingCallSession, "this$0");
        Intrinsics.checkNotNullParameter(error, "$error");
        CallListener listener = outgoingCallSession.listener;
        if (listener != null) {
            listener.onEstablishFailed(outgoingCallSession, error);
        }
    }

    private static final void establishIfInitial(OutgoingCall outgoingCallSession, Map<String, String> map) {
        Intrinsics.checkNotNullParameter(outgoingCallSession, "this$0");
        CallState.CallStatus state = outgoingCallSession.getState().getState();
        // Any state other than INITIAL, such as a call that was already started, fails with code
        // 4005 and a message naming the current state.
        if (!(state == CallState.CallStatus.INITIAL)) {
            outgoingCallSession.failEstablish(new ErrorInfo(4005,
                    "establish call is not allowed when the current call state is " 
            		+ outgoingCallSession.getState().getState()));
            return;
        }
        // Always requests an audio-only call, whatever the video setting.
        outgoingCallSession.establishCall(false, true,map);
    }

	public final String getFromAddress() {
		return this.fromAddress;
	}

	public final String getCallId2() {
		return this.callId2;
	}

	public final String getToAddress() {
		return this.toAddress;
	}

	public final String getSessionId() {
		return this.sessionId;
	}
}
