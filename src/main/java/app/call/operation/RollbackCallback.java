/*
 * Finishes an operation after the executor's rollback. A completed rollback removes the operation;
 * for codes 491 and 49 it first schedules a retry when the error has a positive duration, or
 * otherwise reports the error. A failed rollback ends the call by queueing an EndCallOperation
 * with 9906.
 */
package app.call.operation;

import app.call.CallState;

import sdk.call.ErrorInfo;

public final class RollbackCallback implements OperationCallback {
    final ErrorInfo error;
    final OperationExecutor executor;
    final OperationBase<?> operation;

    RollbackCallback(ErrorInfo error, OperationExecutor executor, OperationBase<?> operation) {
        this.error = error;
        this.executor = executor;
        this.operation = operation;
    }

    @Override
    public void onComplete() {
        if (this.error.getCode() == 491 || this.error.getCode() == 49) {
            if (this.error.duration > 0.0d) {
                OperationExecutor.scheduleRetryFrom(this.executor, this.operation, this.error.duration);
            } else {
                this.operation.onError(this.error);
            }
        }
        OperationExecutor.finishOperation(this.executor, this.operation);
    }

    @Override
    public void onFail(ErrorInfo rollbackError) {
        this.executor.addOperation(new EndCallOperation(this.operation.getCall(), new CallState(CallState.CallStatus.ENDED, "Rollback failed on " + this.operation.getName(), 9906), false, false, 8, null));
    }
}
