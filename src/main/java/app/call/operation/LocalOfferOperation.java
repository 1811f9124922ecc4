package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.AuthMode;
import sdk.call.LogLevel;

import app.config.AnonymousModeHolder;

import app.call.AbstractCall;
import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

/**
 * Base for operations that create a local offer, send it to the server and apply the remote answer.
 */
public abstract class LocalOfferOperation extends OperationBase<AbstractCall> implements AnswerHandler {

    /**
     * The local offer SDP, sent to the server in sendRequest and passed as the second argument when
     * the remote answer is applied. It stays null until setOfferSdp is called.
     */
    private String offerSdp;

    protected LocalOfferOperation(AbstractCall call) {
        super(call);
        setName("Local Offer Operation");
        setKind("LocalOfferOperation");
        setTag("LocalOfferOperation");
        // Starts in CREATING_OFFER instead of the base default EXECUTING_OPERATION.
        setState(ExecutorState.CREATING_OFFER);
    }

    @Override
    public void setAnswer(String answerSdp, ResultCallback webRTCHandler) {
        LogManager.log(LogLevel.INFO, getTag(), "Setting incoming answer");
        getCall().getWebRTCCall().processRemoteAnswer(String.valueOf(answerSdp), this.offerSdp, false, webRTCHandler);
    }

    @Override
    public boolean canExecute() {
        return getValidStates().contains(getCall().getState().getState());
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "sendStartCallUpdateRequest sent to server");

        String serviceName;
        // The two anonymous auth modes read the response under callMeResponse. Every other mode,
        // including a null mode, uses callControlResponse.
        if (AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.REGULAR_ANONYMOUS && AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.TOKEN_BASED_ANONYMOUS) {
            serviceName = "callControlResponse";
        } else {
            serviceName = "callMeResponse";
        }

        CallAdapter adapter = CallAdapterFactory.createAdapter();
        if (adapter != null) {
            adapter.startCallUpdate(getCall(), offerSdp, new CallUpdateHandler(serviceName, this, operationInterface));
        }
    }

    /**
     * Replaces the base rollback with a renegotiation that uses the call's current audio and video
     * send flags.
     */
    @Override
    public void rollback(ResultCallback webRTCHandler) {
        getCall().getWebRTCCall().renegotiate(getCall().localAudio.isAudioEnabled(),
                getCall().localAudio.isVideoEnabled(), webRTCHandler);
    }

    public final String getOfferSdp() {
        return offerSdp;
    }

    public final void setOfferSdp(String sdp) {
        offerSdp = sdp;
    }
}
