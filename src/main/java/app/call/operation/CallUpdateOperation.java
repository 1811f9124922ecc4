/*
 * Builds a new local SDP offer for a call that is already set up, either a plain modified offer or
 * an ICE-restart offer, chosen by the flag given at construction. `execute` asks the call's WebRTC
 * object for the offer and stores the resulting SDP with `setOfferSdp` before it signals
 * completion, so later steps in the operation base can read it. On failure the WebRTC error goes
 * straight to the operation callback. The `onError` and `onComplete` overrides only log and leave
 * the call state as it is.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallState;

public class CallUpdateOperation extends LocalOfferOperation {

    /**
     * Fixed for the life of the operation; it picks which offer `execute` requests and is echoed
     * in the success log.
     */
    private boolean iceRestart;

    public CallUpdateOperation(AbstractCall call, boolean iceRestart) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");
        setName("Call Update Local Offer Operation");
        setKind("CallUpdate");
        setTag("CallUpdateOperation");

        // These are the statuses registered with the base class as valid for this operation:
        // connected, held locally, held remotely, or held on both sides.
        getValidStates().add(CallState.CallStatus.IN_CALL);

        getValidStates().add(CallState.CallStatus.ON_DOUBLE_HOLD);
        getValidStates().add(CallState.CallStatus.ON_HOLD);
        getValidStates().add(CallState.CallStatus.REMOTELY_HELD);

        this.iceRestart = iceRestart;
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Setting modified outgoing offer for call update operation failed because of " + error);
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.INFO, getTag(), "Setting modified outgoing offer succeed for call update operation. Ice restarted: " + iceRestart);
    }

    /**
     * Nothing is sent from here; the outcome reaches the queue only through the callback below.
     */
    @Override
    public void execute(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        LogManager.log(LogLevel.INFO, getTag(), "CallUpdateOperation Create and Set Outgoing Offer for WebRTC");

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for CallUpdateOperation failed");
                LogManager.log(LogLevel.INFO, getTag(), "Setting modified SDP failed because : " + (error != null ? error.getMessage() : null));
                operationInterface.onFail(error);
            }

            @Override
            public void onSuccess(String sdp) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for CallUpdateOperation succeeded");
                // The SDP is stored before `onComplete` so that any later step reading the offer
                // sees this value and not an older one.
                setOfferSdp(sdp);
                LogManager.log(LogLevel.TRACE, getTag(), "Setting modified sdp succeed, sdp : " + sdp);
                operationInterface.onComplete();
            }
        };

        // With `iceRestart` true, a dedicated ICE-restart offer is requested and the local media
        // flags are not consulted.
        if (iceRestart) {
            getCall().getWebRTCCall().createIceRestartOffer(callback);
        } else {
            // The current audio and video flags are read at execute time from `localAudio`, not
            // captured at construction.
            getCall().getWebRTCCall().createModifiedOffer(getCall().localAudio.isAudioEnabled(), getCall().localAudio.isVideoEnabled(), false, callback);
        }
    }
}
