/*
 * Base state and control for one WebRTC call: it holds the call's identifiers, status, media
 * attributes and listener, and turns user requests for hold, mute, end and audio source into work
 * on a dispatcher or an operation queue. Hold, unhold, end, ICE restart and blacklist disposal are
 * wrapped in operation objects added to commandQueue, while mute and unmute run their checks
 * inside a dispatcher task. Engine events arriving through CallEventListener update fields here
 * and reach the CallListener through posted tasks. bindCallId runs once the server session id is
 * known, and disposeCall tears down media, ICE sending and the audit timer before marking the call
 * ended.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.CallEventListener;
import com.ixroto.mobile.core.webrtc.WebRTCCall;
import com.ixroto.mobile.core.webrtc.WebRtcCallManager;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import app.call.operation.CallUpdateOperation;
import app.call.operation.DisposeCallOperation;
import app.call.operation.EndCallOperation;
import app.call.operation.HoldLocalOfferOperation;
import app.call.operation.OperationExecutor;
import app.call.operation.UnHoldLocalOfferOperation;

import app.config.AnonymousModeHolder;

import executor.TaskExecutor;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.ItemList;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import sdp.MediaStateModel;

import app.video.VideoRendererView;

public abstract class AbstractCall implements CallEventListener {
	public static final Companion Companion = new Companion(null);
	/**
	 * Server session id; null until setCallId or bindCallId assigns it, unlike callUuid, which
	 * exists from construction.
	 */
	private String callId;

	public AbstractCall(CallDirection type) {
		this.type = type;
		// A random local id, which the two-argument constructor may replace.
		this.callUuid = UUID.randomUUID().toString();
		// Starts in INITIAL with the same default reason and code 9900 that changeState uses.
		this.state = new CallState(CallState.CallStatus.INITIAL, "Reason not provided", 9900);
		this.localAudio = new MediaAttributes();
		this.mediaAttributes = new MediaAttributes();
		this.dispatcher = CallDispatcher.Companion.getInstance();
		this.commandQueue = new OperationExecutor();
		// callId is still null at this point; bindCallId later gives the sender its session id and
		// schedules a flush of candidates queued before that.
		this.iceSender = new IceCandidateSender(callId);
		this.propertyChanges = new PropertyChangeSupport(this);
		this.audioSourceType = AudioSourceType.INTERNAL_AUDIO;
	}

	public AbstractCall(CallDirection type, String callUuid) {
		this(type);
		// A null id keeps the random UUID from the base constructor.
		if (callUuid != null) {
			setCallUuid(callUuid);
		}
	}

	public final String getCallId() {
		return this.callId;
	}

	/**
	 * Final and changed in place by setCallState, so a reference obtained from getState sees every
	 * later status, reason and code.
	 */
	private final CallState state;

	public final CallState getState() {
		return this.state;
	}

	public String remoteSdp;

	private String calleeAddress;

	private String callerAddress;

	private String callUuid;
	protected VideoRendererView localMedia;
	protected VideoRendererView remoteMedia;
	public MediaAttributes localAudio;
	private MediaAttributes mediaAttributes;
	private CallDispatcher dispatcher;
	private OperationExecutor commandQueue;
	private IceCandidateSender iceSender;
	public CallListener listener;
	private final PropertyChangeSupport propertyChanges;
	public boolean active;
	public final CallDirection type;
	public String remoteName;
	public String localName;
	public Map<String, String> extraInfo;
	/**
	 * True only while the last reported ICE state was FAILED; restartIce reads it.
	 */
	private boolean iceFailed;
	/**
	 * Non-null exactly while an audit schedule is running; startCallAudit uses it to avoid a
	 * second timer and stopCallAudit resets it.
	 */
	private Timer auditTimer;
	private CallServiceBase callRegistry;
	protected WebRTCCall webRTCCall;
	private boolean muted;
	/**
	 * Timestamp of the last callCreate or incomingCall event, used as the zero point for the
	 * timing logs.
	 */
	private long creationTime;
	private AudioSourceType audioSourceType;

	public final String getCalleeAddress() {
		return this.calleeAddress;
	}

	public final String getCallerAddress() {
		return this.callerAddress;
	}

	public String getCallUuid() {
		return this.callUuid;
	}


	public final VideoRendererView getLocalMedia() {
		return this.localMedia;
	}

	public final MediaAttributes getMediaAttributes() {
		// Once the call is ENDED, callers get a fresh default MediaAttributes instead of the last
		// values reported by stats.
		return getState().getState() == CallState.CallStatus.ENDED ? new MediaAttributes() : this.mediaAttributes;
	}

	public final OperationExecutor getCommandQueue() {
		return this.commandQueue;
	}


	public final VideoRendererView getRemoteMedia() {
		return this.remoteMedia;
	}


	public final CallDispatcher getDispatcher() {
		return this.dispatcher;
	}

	public final WebRTCCall getWebRTCCall() {
		WebRTCCall webRTCCall = this.webRTCCall;
		if (webRTCCall != null) {
			return webRTCCall;
		}
		// The Kotlin intrinsic throws when setWebRTCCall has not been called yet, so the return
		// below is never reached.
		Intrinsics.throwUninitializedPropertyAccessException("webRTCCall");
		return null;
	}

	public final void changeState(CallState.CallStatus status) {
		setCallState(status, "Reason not provided", 9900);
	}

	public final void holdCall() {
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public void run() {
				AbstractCall.holdCallTask(abstractCall);
			}
		});
	}

	/**
	 * Only queues the operation; its result is reported by the operation itself through the
	 * listener.
	 */
	private static final void holdCallTask(AbstractCall call) {
		LogManager.log(LogLevel.TRACE, "Call", "holdCall is called for call " + call.callId);
		HoldLocalOfferOperation holdLocalOfferOperation = new HoldLocalOfferOperation(call);
		call.commandQueue.addOperation(holdLocalOfferOperation);
	}

	public final void startCallAudit() {
		LogManager.log(LogLevel.INFO, "Call", "Start Audit Send");
		// An existing timer means the audit is already running, which keeps repeated IN_CALL
		// transitions from starting a second schedule.
		if (this.auditTimer != null) {
			return;
		}
		// A packet time of zero or less is treated as invalid and no audit runs for this call.
		if (SdkConfig.getInstance().getPacketTime() < 1) {
			LogManager.log(LogLevel.WARNING, "Call", "Call audit can not be initialized. because audit frequency cannot be less than 1. Current value is: " + SdkConfig.getInstance().getPacketTime());
			return;
		}
		// The configured value is in seconds; for example 20 becomes a period of 20000 ms.
		final int packetTime = SdkConfig.getInstance().getPacketTime() * 1000;
		// One counter shared by every run's AuditCallback, so failures accumulate across periods
		// until a success resets it.
		final AtomicInteger atomicInteger = new AtomicInteger(0);
		this.auditTimer = new Timer();
		TimerTask auditTask = new TimerTask() {

			@Override
			public void run() {
				// anonymous sessions report the audit under a different response name
				String serviceName = AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.REGULAR_ANONYMOUS && AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.TOKEN_BASED_ANONYMOUS ?
						"callControlResponse" :
						"callMeResponse";
				CallAdapter adapter = CallAdapterFactory.createAdapter();
				// Without an adapter this period sends nothing, and the timer keeps firing.
				if (adapter != null)
					adapter.sendCallAudit(AbstractCall.this, new AuditCallback(serviceName, atomicInteger, AbstractCall.this));

			}
		};
		LogManager.log(LogLevel.TRACE, "Call", "Initializing send call audit ");
		Timer auditTimer = this.auditTimer;
		if (auditTimer != null) {
			// A delay of 0 sends the first audit at once, then once every period on the Timer's
			// own thread.
			auditTimer.schedule(auditTask, (long) 0, (long) packetTime);
		}
	}

	/**
	 * Logs how long after call creation an event happened: with callCreate at time 1000 and a
	 * later event at 1500, the log shows 500; before any create event creationTime is 0, so the
	 * raw time is shown.
	 */
	private final void logCallInfo(Map<String, String> map) {
		String timeText = map.get("time");
		Long sentAt = null;
		// Long.parseLong throws NumberFormatException if the time text is not a number.
		Long time = timeText != null ? Long.valueOf(Long.parseLong(timeText)) : null;
		String type = map.get("type");
		String callId = map.get("callId");
		if (Intrinsics.areEqual(type, "callCreate") || Intrinsics.areEqual(type, "incomingCall")) {
			if (time != null) {
				this.creationTime = time.longValue();
			}
		}
		if (time != null) {
			sentAt = Long.valueOf(time.longValue() - this.creationTime);
		}
		LogManager.log(LogLevel.INFO, "Call", "Time from creating call till " + type + " is " + sentAt + "for callId" + callId);
		// Dumps every entry as key:value; HashMap gives no fixed order.
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key);
			sb.append(":");
			sb.append(value);
			sb.append(",\n");
		}
		sb.append("}");
		LogManager.log(LogLevel.TRACE, "Call", "Detailed info is " + sb);
	}

	private static final void notifyMediaStateChanged(AbstractCall call) {
		CallListener callListener = call.listener;
		if (callListener != null) {
			// The listener gets a new MediaAttributes built from mediaAttributes rather than the
			// field itself.
			callListener.onMediaStateChanged(call, new MediaAttributes(call.mediaAttributes));
		}
	}

	public final boolean isMuted() {
		return this.muted;
	}

	public final void mute() {
		this.dispatcher.post(new Runnable() {
			@Override
			public void run() {
				LogManager.log(LogLevel.TRACE, "Call", "mute is called for call " + AbstractCall.this.getCallId());
				// The already-muted check reads the stats-based mediaAttributes, not the muted
				// flag.
				if (!AbstractCall.this.getMediaAttributes().isAudioEnabled()) {
					AbstractCall.reportMuteError(AbstractCall.this, new ErrorInfo(4005, "current state is already mute"));
					return;
				}
				// Mute is only allowed while IN_CALL or REMOTELY_HELD; any other state fails with
				// 4005.
				if (AbstractCall.this.getState().getState() != CallState.CallStatus.IN_CALL && AbstractCall.this.getState().getState() != CallState.CallStatus.REMOTELY_HELD) {
					AbstractCall.reportMuteError(AbstractCall.this, new ErrorInfo(4005, "mute is not suitable operation for current call state :" + AbstractCall.this.getState().getState()));
					return;
				}
				// The engine's false result becomes error 4013 and the muted flag stays unchanged.
				if (!AbstractCall.this.getWebRTCCall().setAudioEnabled(false)) {
					AbstractCall.reportMuteError(AbstractCall.this, new ErrorInfo(4013, "mute failed from webRTC"));
					return;
				}
				AbstractCall.finishMute(AbstractCall.this);
			}
		});
	}

	public final boolean isVideoCall() {
		return false;
	}

	private static final void notifyUnmuteFailed(AbstractCall call, ErrorInfo error) {
		LogManager.log(LogLevel.ERROR, "Call", "unMute Call Operation Failed");
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onUnmuteFailed(call, error);
		}
	}

	public static final void reportMuteError(AbstractCall call, ErrorInfo errorInfo) {
		call.onMuteError(errorInfo);
	}

	private final void onMuteError(final ErrorInfo errorInfo) {
		LogManager.log(LogLevel.ERROR, "Call", "Mute call can not be done. Error : " + errorInfo.getMessage());
		final AbstractCall abstractCall = this;
		this.dispatcher.runUnlessEnded(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyMuteFailed(abstractCall, errorInfo);
			}
		}, this);
	}

	private static final void notifyMuteFailed(final AbstractCall call, final ErrorInfo error) {
		LogManager.log(LogLevel.ERROR, "Call", "Mute call operation Failed");
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onMuteFailed(call, error);
		}
	}

	public static final void finishMute(AbstractCall call) {
		call.onMuteSucceeded();
	}

	private final void onMuteSucceeded() {
		LogManager.log(LogLevel.TRACE, "Call", "Mute call succeeded local audio state :" + getMediaAttributes().isAudioEnabled());
		// The flag and localAudio change only after the engine accepted the change; unHoldCallTask
		// later reads localAudio.
		this.muted = true;
		this.localAudio.setAudioEnabled(false);
		final AbstractCall abstractCall = this;
		this.dispatcher.runUnlessEnded(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyMuteSucceeded(abstractCall);
			}
		}, this);
	}

	private static final void notifyMuteSucceeded(final AbstractCall call) {
		LogManager.log(LogLevel.TRACE, "Call", "Mute call operation Succeed");
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onMuteSucceeded(call);
		}
	}


	@Override
	public void onSessionUpdate(String action, String type, long time) {
		// Records the event for the timing log first, then posts the same map to the listener.
		final HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("action", action);
		hashMap.put("type", type);
		hashMap.put("callId", getCallUuid());
		hashMap.put("time", String.valueOf(time));
		logCallInfo(hashMap);
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyCallInfo(abstractCall, hashMap);
			}
		});
	}

	private static final void notifyCallInfo(final AbstractCall call, final Map<String, String> infoMap) {
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onCallInfo(call, infoMap);
		}
	}

	public final void setCallId(String callId) {
		this.callId = callId;
	}

	private static final void applyAudioSource(final AbstractCall call, final AudioSourceType audioSourceType) {
		call.audioSourceType = audioSourceType;
		// External audio mutes the device microphone; switching back to internal unmutes it.
		boolean muteMicrophone = audioSourceType == AudioSourceType.EXTERNAL_AUDIO;
		call.getWebRTCCall().setMicrophoneMute(muteMicrophone);
	}

	public final void setCallState(CallState.CallStatus status, String reason, Integer code) {
		// An ending call with external audio is switched back to the internal source, posted
		// through setAudioSource.
		if (status == CallState.CallStatus.ENDED && this.audioSourceType == AudioSourceType.EXTERNAL_AUDIO) {
			setAudioSource(AudioSourceType.INTERNAL_AUDIO);
		}
		// This runs before the duplicate check, so a repeated IN_CALL still reaches the idempotent
		// audit start; an ENDED call starts no audit.
		if (status == CallState.CallStatus.IN_CALL && this.state.getState() != CallState.CallStatus.ENDED) {
			startCallAudit();
		}
		// A repeated status or any change after ENDED is dropped, except while the current state
		// is INITIAL: INITIAL to INITIAL is applied and notified again, while ENDED to IN_CALL is
		// discarded.
		if (this.state.getState() == status || this.state.getState() == CallState.CallStatus.ENDED) {
			if (this.state.getState() != CallState.CallStatus.INITIAL) {
				LogManager.log(LogLevel.TRACE, "Call", "Discarding to set call state to " + status + " because of current state is " + this.state.getState() + " for call " + this.callId);
				return;
			}
		}
		LogManager.log(LogLevel.TRACE, "Call", "Setting call state " + status + " for call " + this.callId);
		// The listener gets this separate snapshot, whereas the shared state object is updated in
		// place below.
		final CallState callState = new CallState(status, reason, code);

		this.state.setState(status);
		this.state.setReason(reason);
		this.state.setCode(code);
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyStateChanged(abstractCall, callState);
			}
		});
	}

	private static final void notifyStateChanged(final AbstractCall call, final CallState newState) {
		LogManager.log(LogLevel.TRACE, "Call", "Call State Changed" + call.state.getState());
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onStateChanged(call, newState);
		}
	}

	@Override
	public void onStatsReady(MediaStateModel newMediaState) {
		// Unchanged stats produce no notification.
		if (this.mediaAttributes.isSameAs(newMediaState)) {
			return;
		}
		// Media changes on an incoming call are ignored until it leaves INITIAL and RINGING.
		if ((this instanceof IncomingCall) && (this.state.getState() == CallState.CallStatus.RINGING || this.state.getState() == CallState.CallStatus.INITIAL)) {
			return;
		}
		this.mediaAttributes = new MediaAttributes(newMediaState);
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyMediaStateChanged(abstractCall);
			}
		});
	}

	/**
	 * Returns false when the session is blacklisted, after already binding the id and queuing a
	 * dispose with ENDED and code 9901.
	 */
	public final boolean bindCallId(String sessionId) {
		getWebRTCCall().setCallId(sessionId);
		// The sender needs the session id before the flush so queued candidates go out under it.
		this.iceSender.setSessionId(sessionId);
		this.iceSender.scheduleFlush();
		this.callId = sessionId;
		CallServiceBase callServiceBase = CallManager.Companion.getInstance();
		if (callServiceBase != null ? callServiceBase.isBlacklisted(sessionId) : false) {
			LogManager.log(LogLevel.TRACE, "Call", "Call is in the black list it will be dispose, callId: " + sessionId);
			this.commandQueue.addOperation(new DisposeCallOperation(this, new CallState(CallState.CallStatus.ENDED, "Ended by local user", 9901), true));
			return false;
		}
		return true;
	}

	@Override
	public void onIceConnectionStateChange(CallEventListener.IceConnectionState iceConnectionState) {
		LogManager.log(LogLevel.TRACE, "Call", "ICE connection state has been changed. Call ID: " + this.callId + " New state: " + (iceConnectionState != null ? iceConnectionState.name() : null));
		// Any state other than FAILED clears the flag, so a later recovery blocks restartIce
		// again.
		this.iceFailed = iceConnectionState == CallEventListener.IceConnectionState.FAILED;
	}

	@Override
	public void onLocalIceCandidate(JSONObject candidate) {

		LogManager.log(LogLevel.TRACE, "Call", "Ice candidate received from PCObserverTrickle");
		// Candidates produced for an incoming call before it leaves INITIAL or RINGING are dropped
		// rather than queued.
		if ((this instanceof IncomingCall) && (this.state.getState() == CallState.CallStatus.INITIAL || this.state.getState() == CallState.CallStatus.RINGING)) {
			return;
		}
		this.iceSender.addCandidate(candidate);
		LogManager.log(LogLevel.TRACE, "Call", "Ice candidate received added to ICESender");
	}

	public final void restartIce() {
		if (!this.iceFailed) {
			LogManager.log(LogLevel.TRACE, "Call", "Restart has been triggered but condition is not valid for ICE restart" + this.callId);
			return;
		}
		// The true argument is passed to the update operation for this restart path.
		this.commandQueue.addOperation(new CallUpdateOperation(this, true));
	}

	public final boolean isConferenceCall() {
		return false;
	}

	public final boolean sendDtmf(char digit) {
		// Runs on the caller's thread and returns the engine's result directly.
		return getWebRTCCall().sendDtmfTone(digit);
	}

	public final void setAudioSource(final AudioSourceType audioSourceType) {
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.applyAudioSource(abstractCall, audioSourceType);
			}
		});
	}
	public final void setCalleeAddress(String address) {
		if (address != null && !Intrinsics.areEqual(address, this.calleeAddress)) {
			// The event fires before the field changes, so a listener calling the getter still
			// sees the old address; null or equal values fire nothing.
			this.propertyChanges.firePropertyChange("calleeAddress", this.calleeAddress, address);
			this.calleeAddress = address;
		}
	}

	public final void setCallerAddress(String address) {
		if (address != null && !Intrinsics.areEqual(address, this.callerAddress)) {
			this.propertyChanges.firePropertyChange("callerAddress", this.callerAddress, address);
			this.callerAddress = address;
		}
	}

	protected void setCallUuid(String callUuid) {
		this.callUuid = callUuid;
	}

	protected final void setWebRTCCall(WebRTCCall webRTC) {
		this.webRTCCall = webRTC;
	}

	public final void stopCallAudit() {
		if (this.auditTimer != null) {
			LogManager.log(LogLevel.TRACE, "Call", "Stopping send call audit ");
			Timer timer = this.auditTimer;
			if (timer != null) {
				timer.cancel();
			}
			// Clearing the field lets a later startCallAudit create a new timer.
			this.auditTimer = null;
		}
	}

	public final void unHoldCall() {
		final AbstractCall abstractCall = this;
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.unHoldCallTask(abstractCall);
			}
		});
	}

	private static final void unHoldCallTask(AbstractCall call) {
		LogManager.log(LogLevel.TRACE, "Call", "unHoldCall is called for call " + call.callId);
		// Passing the local audio and video flags lets the unhold keep a mute chosen while on
		// hold.
		UnHoldLocalOfferOperation unHoldLocalOfferOperation = new UnHoldLocalOfferOperation(call, call.localAudio.isAudioEnabled(), call.localAudio.isVideoEnabled());
		call.commandQueue.addOperation(unHoldLocalOfferOperation);
	}

	public final void unMuteCall() {
		this.dispatcher.post(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(LogLevel.TRACE, "Call", "unMute is called for call " + AbstractCall.this.getCallId());
				// Mirrors mute with the opposite checks and the same error codes 4005 and 4013.
				if (AbstractCall.this.getMediaAttributes().isAudioEnabled()) {
					AbstractCall.reportUnmuteError(AbstractCall.this, new ErrorInfo(4005, "current state is already unmute"));
					return;
				}
				boolean inCall = AbstractCall.this.getState().getState() == CallState.CallStatus.IN_CALL;
				boolean remotelyHeld = AbstractCall.this.getState().getState() == CallState.CallStatus.REMOTELY_HELD;
				if (!inCall && !remotelyHeld) {
					AbstractCall.reportUnmuteError(AbstractCall.this, new ErrorInfo(4005, "unMute is not suitable operation for current call state :" + AbstractCall.this.getState().getState()));
					return;
				}
				if (!AbstractCall.this.getWebRTCCall().setAudioEnabled(true)) {
					AbstractCall.reportUnmuteError(AbstractCall.this, new ErrorInfo(4013, "unMute failed from webRTC"));
					return;
				}
				AbstractCall.finishUnmute(AbstractCall.this);
			}
		});
	}

	public static final void finishUnmute(AbstractCall call) {
		call.onUnmuteSucceeded();
	}

	public static final void reportUnmuteError(AbstractCall call, ErrorInfo error) {
		call.onUnmuteError(error);
	}

	private final void onUnmuteError(final ErrorInfo error) {
		LogManager.log(LogLevel.ERROR, "Call", "unMute call can not be done. Error : " + error.getMessage());
		final AbstractCall abstractCall = this;
		this.dispatcher.runUnlessEnded(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyUnmuteFailed(abstractCall, error);
			}
		}, this);
	}

	private final void onUnmuteSucceeded() {
		LogManager.log(LogLevel.TRACE, "Call", "unMute call succeeded local audio state :" + getMediaAttributes().isAudioEnabled());
		this.muted = false;
		this.localAudio.setAudioEnabled(true);
		final AbstractCall abstractCall = this;
		this.dispatcher.runUnlessEnded(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.notifyUnmuteSucceeded(abstractCall);
			}
		}, this);
	}

	private static final void notifyUnmuteSucceeded(final AbstractCall call) {
		LogManager.log(LogLevel.TRACE, "Call", "unMute Call Operation Succeed");
		CallListener callListener = call.listener;
		if (callListener != null) {
			callListener.onUnmuteSucceeded(call);
		}
	}

	public final void addIceCandidates(final ArrayList<HashMap<String, Object>> iceCandidates) {
		getWebRTCCall().addIceCandidates(iceCandidates);
	}

	/**
	 * Order: remove from the registry, release this call's engine, dispose the shared manager if
	 * no calls remain, drop views, stop ICE sending and the audit, then set the final state, which
	 * posts the listener notification.
	 */
	public final void disposeCall(CallState callState) {
		LogLevel logLevel = LogLevel.TRACE;
		LogManager.log(logLevel, "Call", "Disposing call " + this.callId);

		// The registry reference is fetched fresh on every dispose; if it is null, nothing is
		// removed and the shared manager is left alone.
		this.callRegistry = CallServiceFactory.createService();
		CallServiceBase callServiceBase = this.callRegistry;
		if (callServiceBase != null) {
			callServiceBase.removeCall(this);
		}
		boolean noCallsLeft = false;
		getWebRTCCall().release();

		if (callServiceBase != null) {
			ItemList<AbstractCall> calls = callServiceBase.getCalls();
			// Only an empty list counts; a null list leaves the shared manager running.
			if (calls != null && calls.size() == 0) {
				noCallsLeft = true;
			}
			// the shared WebRTC resources are released once the last call is gone
			if (noCallsLeft) {
				WebRtcCallManager.Companion.getInstance().dispose();
			}
		}

		this.localMedia = null;
		this.remoteMedia = null;
		this.iceSender.stop();
		stopCallAudit();
		// Runs last so the listener hears the final state after all resources are released.
		applyCallState(callState);
		LogManager.log(logLevel, "Call", "Call is disposed!");
	}

	public final void applyCallState(CallState callState) {
		// A null callState passes null status, reason and code into setCallState.
		setCallState(callState != null ? callState.getState() : null, callState != null ? callState.getReason() : null, callState != null ? callState.getCode() : null);
	}

	public enum AudioSourceType {
		INTERNAL_AUDIO,
		EXTERNAL_AUDIO
	}

	/**
	 * Kotlin-style companion holder with no members.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}

	public enum CallDirection {
		OUTGOING,
		INCOMING,
		THREEWAY
	}

	public final void endCall() {
		// Ends with code 9901 and force false.
		endCallWithReason(new CallState(CallState.CallStatus.ENDED, "Reason not provided", 9901), false);
	}

	public final void endCallWithReason(final CallState state, final boolean force) {
		LogManager.log(LogLevel.TRACE, "Call", "endCall api triggered with callId:" + this.callId + " and call state: " + this.state.getState());
		final AbstractCall abstractCall = this;
		// Runs on TaskExecutor rather than the call dispatcher, then queues the end operation.
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public final void run() {
				AbstractCall.endCallTask(abstractCall, state, force);
			}
		});
	}

	private static final void endCallTask(AbstractCall call, CallState state, boolean force) {
		LogManager.log(LogLevel.TRACE, "Call", "endCall is called for call " + call.callId);
		// The operation gets the target state, the fixed flag true and the caller's force flag.
		EndCallOperation endCallOperation = new EndCallOperation(call, state, true, force);
		call.commandQueue.addOperation(endCallOperation);
	}

	/** The app went to the background; an audio call goes on unchanged. */
	public void onEnteredBackground() {
	}

	/** The app came back to the foreground. */
	public void onEnteredForeground() {
	}
}
