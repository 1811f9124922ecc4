/*
 * Applies a provisional remote answer (pranswer) SDP to the call's WebRTC session during call
 * setup. On success, it moves the call to a success state that defaults to SESSION_PROGRESS and
 * can be replaced through `setSuccessState`. `canExecute` allows execution only in DIALING,
 * RINGING or SESSION_PROGRESS. `sendRequest` completes at once because there is nothing to send. A
 * WebRTC failure is logged and still reported as completion, so the queue moves on and the call
 * state is left unchanged.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallState;

public final class SessionProgressOperation extends OperationBase<AbstractCall> {

    /**
     * The remote SDP received for this step; it may be null and is only read in `execute`.
     */
    private final String sdp;
    private CallState successState;

    public SessionProgressOperation(AbstractCall call, String sdp) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        this.sdp = sdp;

        setName("Session Progress Operation");
        setKind("SessionProgress");
        setTag("SessionProgressOperation");

        // These three statuses are what `canExecute` below checks the call's current status
        // against.
        getValidStates().add(CallState.CallStatus.DIALING);
        getValidStates().add(CallState.CallStatus.RINGING);
        getValidStates().add(CallState.CallStatus.SESSION_PROGRESS);

        // This is the default state applied on success. setSuccessState can replace it before the
        // operation executes.
        successState = new CallState(CallState.CallStatus.SESSION_PROGRESS, "Reason not provided", 9900);
    }

    /**
     * Static accessors that read the private fields of a given instance.
     */
    public static final String getSdp(SessionProgressOperation operation) {
        return operation.sdp;
    }
    public static final CallState getSuccessState(SessionProgressOperation operation) {
        return operation.successState;
    }

    @Override
    public void onError(ErrorInfo error) {
        // This and `onComplete` only log and do not touch the call state.
        LogManager.log(LogLevel.ERROR, getTag(), "Session Progress Operation failed with error : " + (error != null ? error.getMessage() : null));
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.INFO, getTag(), "Session Progress Operation finished successfully");
    }

    @Override
    public void execute(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");

        LogManager.log(LogLevel.INFO, getTag(), "SessionProgressOperation outgoing offer creating for WebRTC");
        // `String.valueOf` turns a null SDP into the text "null" instead of throwing.
        getCall().getWebRTCCall().handleRemoteAnswer(String.valueOf(sdp), true, new ResultCallback() {
            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, getTag(), "Creating outgoing offer for SessionProgressOperation failed");
                LogManager.log(LogLevel.ERROR, getTag(), "Incoming pranswer sdp can not be set because of error " + (error != null ? error.getMessage() : null) + ". SDP is: " + sdp);
                // Failure is reported as completion, not `onFail`, so the error never reaches the
                // queue and `successState` is not applied.
                operationInterface.onComplete();
            }

            @Override
            public void onSuccess(String answer) {
                LogManager.log(LogLevel.TRACE, getTag(), "Creating outgoing offer for SessionProgressOperation succeeded");
                // The state is applied before completion, so the next queued step sees the new
                // status.
                getCall().applyCallState(successState);
                operationInterface.onComplete();
            }
        });
    }

    @Override
    public boolean canExecute() {
        // only while the call is in one of the valid states
        return kotlin.collections.CollectionsKt.contains(getValidStates(), getCall().getState().getState());
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        // There is no server request for this step.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        operationInterface.onComplete();
    }

    public final void setSuccessState(CallState successState) {
        // A null state is rejected here. The last value set before `execute` succeeds is the one
        // applied.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(successState, "successState");
        this.successState = successState;
    }
}
