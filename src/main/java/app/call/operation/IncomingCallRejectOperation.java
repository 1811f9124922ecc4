/*
 * Rejects an incoming call that is still INITIAL or RINGING and whose rejectAllowed value is TRUE.
 * execute disposes the call locally as ENDED with a rejection reason and reports completion, and
 * sendRequest sends the rejection to the server through a call adapter. Both outcomes reach the
 * listener through the dispatcher's post. execute has already disposed the call as ENDED by then,
 * and runUnlessEnded drops work for an ENDED call, so these notifications go through post.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import kotlin.collections.CollectionsKt;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.CallListener;
import app.call.CallState;
import app.call.CallState.CallStatus;
import app.call.IncomingCall;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

public final class IncomingCallRejectOperation extends OperationBase<IncomingCall> {

    public IncomingCallRejectOperation(IncomingCall call) {
        super(call);
        setName("Incoming Call Reject Operation");
        setKind("IncomingCallReject");
        setTag("ICallRejectOperation");
        // Only a call that has not been answered yet can be rejected.
        getValidStates().addAll(CollectionsKt.listOf(new CallStatus[]{CallStatus.INITIAL, CallStatus.RINGING}));
    }

    private static final void notifyRejectFailed(IncomingCallRejectOperation operation, ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, operation.getTag(), "Reject Call Failed");
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onRejectFailed(operation.getCall(), error);
        }
    }

    private static final void notifyRejectSucceeded(IncomingCallRejectOperation operation) {
        LogManager.log(LogLevel.TRACE, operation.getTag(), "Reject Call Succeed");
        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onRejectSucceeded(operation.getCall());
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        // Posted with post() rather than runUnlessEnded, unlike the other call operations.
        getCall().getDispatcher().post(() -> notifyRejectFailed(this, error));
    }

    @Override
    public void onComplete() {
        getCall().getDispatcher().post(() -> notifyRejectSucceeded(this));
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "ICallRejectOperation outgoing offer creating for WebRTC");
        // The call is disposed locally with ENDED, a fixed reason and code 9902 before completion
        // is reported.
        CallState callState = new CallState(CallStatus.ENDED, "Rejected by local user", 9902);
        getCall().disposeCall(callState);
        operationInterface.onComplete();
    }

    /**
     * A null rejectAllowed fails the comparison, so rejection is refused unless the value is
     * explicitly TRUE.
     */
    @Override
    public boolean canExecute() {
        // Besides the valid-state check, this also requires the call's rejectAllowed value to pass
        // a comparison with Boolean.TRUE.
        return CollectionsKt.contains(getValidStates(), getCall().getState().getState()) && kotlin.jvm.internal.Intrinsics.areEqual(getCall().rejectAllowed, Boolean.TRUE);
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "sendRejectCallRequest send to server");
        // A server error is passed on as a failure; any response counts as success, whatever its
        // content.
        ResponseHandler responseHandler = new ResponseHandler("callDispositionResponse", "CallRejectResponseHandler") {
            @Override
            public void onError(ErrorInfo error) {
                LogManager.log(LogLevel.TRACE, IncomingCallRejectOperation.this.getTag(), "sendICallRejectRequestToServer failed because of : " + (error != null ? error.getMessage() : null));
                operationInterface.onFail(error);
            }

            @Override
            public void onResponse(RestResponse response) {
                LogManager.log(LogLevel.TRACE, IncomingCallRejectOperation.this.getTag(), "sendICallRejectRequestToServer sent successfully.");
                operationInterface.onComplete();
            }
        };

        CallAdapter callAdapter = CallAdapterFactory.createAdapter();
        // With no adapter, nothing is sent and neither callback runs, so the operation callback is
        // never reached from here.
        if (callAdapter != null) {
            callAdapter.rejectCall(getCall(), responseHandler);
        }
    }
}
