/*
 * Tears a call down locally and optionally tells the call's listener how it went. `execute`
 * disposes the call with the stored end state and reports completion at once. `sendRequest` sends
 * nothing and completes at once. `onError` and `onComplete` post the listener notification to the
 * call's dispatcher, and only when `notifyListener` is set. `EndCallOperation` extends this class
 * and reuses these paths.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallListener;
import app.call.CallState;

public class DisposeCallOperation extends OperationBase<AbstractCall> {

    /**
     * When false, both `onError` and `onComplete` return before posting anything.
     */
    private final boolean notifyListener;

    private CallState endState;

    public DisposeCallOperation(AbstractCall call, CallState endState, boolean notifyListener) {
        super(call);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");

        setName("DisposeCallOperation");
        setKind("DisposeCall");
        setTag("DisposeCallOperation");

        this.endState = endState;

        if (endState == null) {
            // A null end state is replaced with ENDED, the text "Reason not provided" and code
            // 9900, so `disposeCall` always receives a non-null state.
            this.endState = new CallState(CallState.CallStatus.ENDED, "Reason not provided", 9900);
        }

        this.notifyListener = notifyListener;
    }

    /**
     * The listener is read when the posted task runs, not when it is posted. A null listener means
     * the notification is skipped.
     */
    private static final void notifyDisposeFailed(DisposeCallOperation operation, ErrorInfo error) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        LogManager.log(LogLevel.TRACE, operation.getTag(), "Call Dispose Failed");

        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onEndFailed(operation.getCall(), error);
        }
    }

    private static final void notifyDisposeSucceeded(DisposeCallOperation operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        LogManager.log(LogLevel.TRACE, operation.getTag(), "Call Dispose Succeed");

        CallListener callListener = operation.getCall().listener;
        if (callListener != null) {
            callListener.onEndSucceeded(operation.getCall());
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        if (!notifyListener) return;

        // The listener call is posted to the dispatcher, so it runs there and not inside this
        // method.
        getCall().getDispatcher().post(
                () -> notifyDisposeFailed(this, error)
        );
    }

    @Override
    public void onComplete() {
        if (!notifyListener) return;

        getCall().getDispatcher().post(
                () -> notifyDisposeSucceeded(this)
        );
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        LogManager.log(LogLevel.INFO, getTag(), "DisposeCallOperation Create and Set Outgoing Offer for WebRTC");

        // Disposal is synchronous, and completion is reported right after it. This method has no
        // failure path.
        getCall().disposeCall(endState);
        operationInterface.onComplete();
    }

    @Override
    public boolean canExecute() {
        // Disposal is allowed in every queue state.
        return true;
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operationInterface, "operationInterface");
        operationInterface.onComplete();
    }
}
