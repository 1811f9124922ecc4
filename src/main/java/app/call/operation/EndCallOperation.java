/*
 * Ends a call by optionally sending an end-call REST request and then disposing the call through
 * the inherited path. `canExecute` blocks the operation only while the queue is sending REST and
 * the call has no id yet. `sendRequest` sends the request only when the call's state code is 9901
 * or 9905 and a call id exists. Otherwise it completes at once, and disposal then proceeds. The
 * success and failure overrides log and delegate to the parent, so listener notification still
 * follows `notifyListener`.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.config.AnonymousModeHolder;

import app.call.AbstractCall;
import app.call.CallState;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import app.rest.ResponseHandler;

public final class EndCallOperation extends DisposeCallOperation {

    /**
     * When true, the request carries the call state's current reason; otherwise the reason
     * argument is null.
     */
    private final boolean withReason;

    public EndCallOperation(AbstractCall call, CallState endState, boolean notifyListener, boolean withReason) {
        super(call, endState, notifyListener);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        setName("EndCallOperation");
        setKind("EndCall");
        setTag("EndCallOperation");

        this.withReason = withReason;
    }

    // default-argument constructor: bit 8 of the mask makes withReason default to false
    public EndCallOperation(AbstractCall call, CallState endState, boolean notifyListener, boolean withReason, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(call, endState, notifyListener, (mask & 8) != 0 ? false : withReason);
    }

    @Override
    public void onError(ErrorInfo error) {
        // Routed through `onEndFailure`, which logs and then applies the parent's
        // `notifyListener`-gated notification.
        onEndFailure(error);
    }

    @Override
    public void onComplete() {
        onEndSuccess();
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        LogManager.log(LogLevel.INFO, getTag(), "EndCallOperation Create and Set Outgoing Offer for WebRTC");
        // Disposal and its immediate completion come from `DisposeCallOperation`.
        super.execute(operationInterface);
    }

    @Override
    public boolean canExecute() {
        // The result is false only when both conditions hold. For example, a SENDING_REST queue
        // with a non-null call id returns true.
        boolean canExecute = !(
                getCall().getCommandQueue().getState() == ExecutorState.SENDING_REST && getCall().getCallId() == null
        );

        if (!canExecute) {
            LogManager.log(LogLevel.WARNING, getTag(), getName() + " Executor state:SENDING_REST and callId is null");
        }

        return canExecute;
    }

    @Override
    public void sendRequest(final OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");

        LogManager.log(LogLevel.INFO, getTag(), "Sending endCall request to server");

        // The code is read again inside the condition below. Any code other than 9901 or 9905,
        // including null, takes the early-completion branch.
        Integer stateCode = getCall().getState().getCode();

        if ((stateCode == null || stateCode.intValue() != 9901) && ((stateCode = getCall().getState().getCode()) == null || stateCode.intValue() != 9905)) {
            LogManager.log(LogLevel.TRACE, getTag(), "Call is ended by remote, thus end call request will not be sent");
            operationInterface.onComplete();
            return;
        }

        // Without a call id there is nothing to address, so the request is skipped and the
        // operation completes.
        if (getCall().getCallId() == null) {
            LogManager.log(LogLevel.TRACE, getTag(), "Call is ended by remote, thus end call request will not be sent");
            operationInterface.onComplete();
            return;
        }

        // Both anonymous auth modes use "callMeResponse"; every other mode uses
        // "callControlResponse".
        String serviceName = AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.REGULAR_ANONYMOUS && AnonymousModeHolder.getInstance().getAuthMode() != AuthMode.TOKEN_BASED_ANONYMOUS ? "callControlResponse" : "callMeResponse";
        LogManager.log(LogLevel.TRACE, getTag(), "Sending " + getName() + " REST");

        // The handler turns the REST outcome into `onFail` or `onComplete` on the queue callback.
        ResponseHandler responseHandler = new EndCallResponseHandler(serviceName, this, operationInterface);

        CallAdapter adapter = CallAdapterFactory.createAdapter();
        if (adapter != null) {
            // The request is sent only when the factory returns an adapter.
            adapter.endCall(getCall(), responseHandler, withReason ? getCall().getState().getReason() : null);
        }
    }

    /**
     * Public entry points that add an end-specific log and then defer to the parent's listener
     * notification.
     */
    public void onEndFailure(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Call End Failed");
        super.onError(error);
    }

    public void onEndSuccess() {
        LogManager.log(LogLevel.TRACE, getTag(), "Call End Succeed");
        super.onComplete();
    }
}
