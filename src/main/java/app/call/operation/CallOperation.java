package app.call.operation;

import app.call.AbstractCall;
import app.call.CallState;
import app.rest.ResponseHandler;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

/**
 * CallOperation is a special operation class that provides core variables and methods for call-related operations.
 */
public abstract class CallOperation<T extends AbstractCall> extends OperationBase<T> {
    private CallType callType;
    private String sdp;

    /**
     * <p>Creates the handler that parses the session data of the response.</p>
     */
    protected final ResponseHandler createSessionDataHandler(String responseBodyName, String handlerTag, OperationCallback operationInterface) {
        return new SessionDataResponseHandler(responseBodyName, handlerTag, this, operationInterface);
    }

    /**
     * Returns a callback that stores the created offer SDP and reports the result to the given operation callback.
     */
    protected final ResultCallback createOfferListener(final OperationCallback operationInterface) {
        // Logged when the listener is built, before the offer is actually requested.
        LogManager.log(LogLevel.INFO, getTag(), "Started Creating outgoing offer");
        return new ResultCallback() {
            @Override
            public void onSuccess(String sdp) {
                // Stored before onComplete so the next stage can read it through getSdp.
                setSdp(sdp);
                LogManager.log(LogLevel.INFO, CallOperation.this.getTag(), "Creating outgoing offer succeed with sdp");
                LogManager.log(LogLevel.TRACE, CallOperation.this.getTag(), "Sdp : " + sdp);
                operationInterface.onComplete();
            }

            @Override
            public void onFail(ErrorInfo error) {
                operationInterface.onFail(error);
                LogManager.log(LogLevel.ERROR, CallOperation.this.getTag(), "Creating outgoing offer failed");
            }
        };
    }

    protected final CallType getCallType() {
        return this.callType;
    }

    @Override
    public boolean canExecute() {
        // The call's current status must be one the operation lists as valid.
        return getValidStates().contains(getCall().getState().getState());
    }

    protected final String getSdp() {
        return this.sdp;
    }

    protected final void setSdp(String sdp) {
        this.sdp = sdp;
    }

    protected CallOperation(T call, CallType callType) {
        super(call);
        this.callType = callType;
        // Every call operation may run on a call still in INITIAL.
        getValidStates().add(CallState.CallStatus.INITIAL);
        // Changes the call's local media flags at construction, even if the operation never runs;
        // video only for CST_VIDEO, so CST_AUDIO and CST_AUDIO_ONLY behave alike here.
        call.localAudio.setAudioEnabled(true);
        call.localAudio.setVideoEnabled(callType == CallType.CST_VIDEO);
    }

    /**
     * <p>Enum class of call types to manage WebRTC settings.</p>
     */
    public enum CallType {
        CST_AUDIO_ONLY,
        CST_AUDIO,
        CST_VIDEO
    }
}
