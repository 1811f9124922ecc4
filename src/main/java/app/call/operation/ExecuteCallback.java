/*
 * Receives the outcome of an operation's execute stage for OperationExecutor. On success it sets
 * the executor to SENDING_REST and starts the request stage with an ExecuteResultCallback. On
 * failure it logs, hands the error to the executor with rollback requested, and then reports it to
 * the operation.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class ExecuteCallback implements OperationCallback {
    final OperationBase<?> operation;
    final OperationExecutor executor;

    ExecuteCallback(OperationBase<?> operation, OperationExecutor executor) {
        this.operation = operation;
        this.executor = executor;
    }

    @Override
    public void onComplete() {
        // Once the flag is set, whether by handleResult or by cancellation, a late stage result
        // for this operation is ignored.
        if (this.operation.getActive()) {
            return;
        }

        OperationExecutor.setStateFrom(this.executor, ExecutorState.SENDING_REST);

        this.operation.sendRequest(new ExecuteResultCallback(this.operation, this.executor));
    }

    @Override
    public void onFail(ErrorInfo error) {
        if (this.operation.getActive()) {
            return;
        }

        LogManager.log(LogLevel.ERROR, "OperationExecutor", "Executing " + this.operation.getName() + " fail with error: " + (error != null ? error.getMessage() : null));

        OperationExecutor.handleResultFrom(this.executor, this.operation, error, true);
        this.operation.onError(error);
    }
}
