/*
 * Receives the outcome of an operation's REST stage. Success finishes the operation, except for
 * answer handlers, whose answer arrives later through onRespondCallUpdate. Failure is passed on
 * without rollback, so the executor can schedule a retry.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class ExecuteResultCallback implements OperationCallback {
    final OperationBase<?> operation;
    final OperationExecutor executor;

    ExecuteResultCallback(OperationBase<?> operation, OperationExecutor executor) {
        this.operation = operation;
        this.executor = executor;
    }

    @Override
    public void onComplete() {
        if (this.operation.getActive()) {
            return;
        }
        if (this.operation instanceof AnswerHandler) {
            // The executor still being in SENDING_REST with no current operation means the answer
            // has not come yet, so a response wait starts. Otherwise onRespondCallUpdate has
            // already taken this operation.
            if (ExecutorState.SENDING_REST == this.executor.getState() && OperationExecutor.getCurrentOperationFrom(this.executor) == null) {
                LogManager.log(LogLevel.TRACE, "OperationExecutor", "REST response came for local offer operation. Will wait for answer.");
                OperationExecutor.startWaitingFrom(this.executor, this.operation);
                return;
            }

            LogManager.log(LogLevel.INFO, "OperationExecutor", "REST response came after RespondCallUpdate. RespondCallUpdate is already processed, no need to wait for answer.");
            return;
        }

        OperationExecutor.handleResultFrom(this.executor, this.operation, null, true);
    }

    @Override
    public void onFail(ErrorInfo error) {
        // The operation hears of the error here only when the duration is zero, because
        // scheduleRetry skips a zero duration.
        if (error != null && error.duration == 0.0d) {
            this.operation.onError(error);
        }
        OperationExecutor.handleResultFrom(this.executor, this.operation, error, false);
    }
}
