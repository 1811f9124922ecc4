/*
 * Applies the far end's answer SDP to an outgoing call that is still being set up. canExecute
 * accepts only the call states added in the constructor: dialing, ringing, answering and session
 * progress. execute moves the call to IN_CALL and hands the answer to the WebRTC call. On failure
 * it disposes the call as ENDED before reporting the error. The server step completes at once, and
 * the completion hooks only log.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallState;

/**
 * An operation implementation that will be executed to apply the far end's answer to an outgoing
 * call
 *
 */
public final class AnswerOperation extends OperationBase<AbstractCall> {

    /**
     * Answer SDP as given; it may be null, in which case String.valueOf turns it into the text
     * "null" when it is applied.
     */
    private final String sdp;

    /**
     * Create an operation with the given call.
     *
     * @param call : {@link AbstractCall}
     */
    public AnswerOperation(AbstractCall call, String answerSdp) {
        super(call);
        setName("Answer Operation");
        setKind("Answer");
        setTag("AnswerOperation");
        // These four states are the ones canExecute compares the current call status against.
        getValidStates().add(CallState.CallStatus.DIALING);
        getValidStates().add(CallState.CallStatus.RINGING);
        getValidStates().add(CallState.CallStatus.ANSWERING);
        getValidStates().add(CallState.CallStatus.SESSION_PROGRESS);
        this.sdp = answerSdp;
    }

    @Override
    public void onError(ErrorInfo error) {
        handleError(error);
    }

    @Override
    public void onComplete() {
        handleSuccess();
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        // The state becomes IN_CALL before the answer is applied, so the call is already IN_CALL
        // even when applying fails; the failure path then disposes it.
        getCall().changeState(CallState.CallStatus.IN_CALL);
        LogManager.log(LogLevel.TRACE, getTag(), "AnswerOperation Create and Set Outgoing Offer for WebRTC");

        getCall().getWebRTCCall().handleRemoteAnswer(String.valueOf(sdp), false, new ResultCallback() {

            @Override
            public void onSuccess(String session) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for AnswerOperation succeeded");
                operationInterface.onComplete();
            }

            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for AnswerOperation failed");
                LogManager.log(LogLevel.ERROR, getTag(), "Incoming Answer sdp can not be set because of error : " + (error != null ? error.getMessage() : null) + "\nEnding call. SDP : " + sdp);
                // The reason text is null when no ErrorInfo is passed.
                CallState callState = new CallState(CallState.CallStatus.ENDED, (error != null ? error.getMessage() : null), 9906);
                // The call is disposed before the callback learns of the failure, so the caller
                // sees a call that has already ended.
                getCall().disposeCall(callState);
                operationInterface.onFail(error);
            }
        });
    }

    @Override
    public boolean canExecute() {
        return getValidStates().contains(getCall().getState().getState());
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        // This operation needs no server request, so it reports completion at once.
        operationInterface.onComplete();
    }

    public void handleError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Answer Operation failed with error : " + (error != null ? error.getMessage() : null));
    }

    public void handleSuccess() {
        LogManager.log(LogLevel.INFO, getTag(), "Answer Operation finished successfully");
    }
}
