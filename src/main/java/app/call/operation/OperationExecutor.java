/*
 * Serialises call operations. addOperation queues an operation and, when the executor is idle,
 * runs the head through execute, then the ExecuteCallback and ExecuteResultCallback pair for the
 * WebRTC and REST stages, and then handleResult. The state field records the running stage and
 * drives admission decisions in addOperation. currentOperation and waitTimer together track an
 * operation that awaits an answer through onRespondCallUpdate. Failures are either rolled back
 * through the operation and RollbackCallback, or re-added after a Handler delay, while end and
 * dispose operations clear the queue and cancel what it held.
 */
package app.call.operation;

import android.os.Handler;

import app.call.CallDispatcher;
import app.call.CallState;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.DefaultConstructorMarker;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

/**
 * Operation executor is the main class that manages the operation queue, processes, validations, error handling
 * of WebRTC operations.
 */
public final class OperationExecutor {

    public static final Companion Companion = new Companion(null);

    protected final CallDispatcher getDispatcher() {
        return dispatcher;
    }

    private CallDispatcher dispatcher;
    /**
     * The constructor sets this to 1, so a non-idle executor that already holds one queued
     * operation counts as full in addOperation.
     */
    private final int maxQueueSize;
    private ExecutorState state;
    /**
     * Set only while an answer is awaited, either by startWaitingForRespond or by
     * onRespondCallUpdate during SENDING_REST, and cleared by cancelWaitTimer. onRespondTimeout
     * and failCurrentOperation act on it.
     */
    private OperationBase<?> currentOperation;
    private Timer waitTimer;
    /**
     * Index 0 is the operation being executed, and removeOperation starts the next head once that
     * operation leaves.
     */
    private final ArrayList<OperationBase<?>> operationQueue;


    public OperationExecutor() {
        this.maxQueueSize = 1;
        this.dispatcher = CallDispatcher.Companion.getInstance();
        this.state = ExecutorState.IDLE;
        this.operationQueue = new ArrayList<OperationBase<?>>();
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "operationExecutor initialized. OperationExecutor state is changed to " + this.state);
    }

    public final ExecutorState getState() {
        return state;
    }

    /**
     * These static relays let the callback classes reach the executor's private members.
     */
    public static final void finishOperation(OperationExecutor executor, OperationBase operation) {
        executor.removeOperation(operation);
    }

    public static final void scheduleRetryFrom(OperationExecutor executor, OperationBase operation, double duration) {
        executor.scheduleRetry(operation, duration);
    }

    public static final void handleResultFrom(OperationExecutor executor, OperationBase operation, ErrorInfo error, boolean rollback) {
        executor.handleResult(operation, error, rollback);
    }

    public static final OperationBase getCurrentOperationFrom(OperationExecutor executor) {
        return executor.currentOperation;
    }

    public static final void setStateFrom(OperationExecutor executor, ExecutorState state) {
        executor.state = state;
    }

    public static final void startWaitingFrom(OperationExecutor executor, OperationBase operation) {
        executor.startWaitingForRespond(operation);
    }

    public static final void onRespondTimeoutFrom(OperationExecutor executor) {
        executor.onRespondTimeout();
    }

    /**
     * Only appends to the tail; callers decide whether execution should start.
     */
    private void enqueue(OperationBase<?> operation) {
        operationQueue.add(operation);
        String activeOperationName = "There is no active operation";
        if (operationQueue.size() > 0) {
            activeOperationName = operationQueue.get(0).getName();
        }
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "Operation added to queue: " + operation.getName() + ". Active operation in the queue: " + activeOperationName);
    }

    private void removeOperation(OperationBase<?> operation) {
        // Removing an end or dispose operation wipes the whole queue, leaves state as it is and
        // starts nothing next.
        if ((operation instanceof EndCallOperation) || (operation instanceof DisposeCallOperation)) {
            operationQueue.clear();
            LogManager.log(LogLevel.TRACE, "OperationExecutor", "Operation executor queue cleared. All operations removed.");
            return;
        }
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "Removing active operation: " + operation.getName());
        operationQueue.remove(operation);
        // State drops to IDLE before the next head runs, so that execute can set it from that
        // operation.
        this.state = ExecutorState.IDLE;
        if (operationQueue.size() > 0) {
            LogManager.log(LogLevel.TRACE, "OperationExecutor", "Another operation is in the queue. Start to executing it.");
            executeNext();
        }
    }

    private void executeNext() {
        if (operationQueue.size() == 0) {
            return;
        }
        OperationBase<?> operation = operationQueue.get(0);
        execute(operation);
    }

    private void execute(OperationBase<?> operation) {
        LogManager.log(LogLevel.INFO, "OperationExecutor", operation.getName() + " is being executed.");
        // A rejected operation goes through handleResult without rollback, which removes it and
        // starts any next head, and then it receives error 4005.
        if (!operation.canExecute()) {
            failInvalidOperation(operation);
            return;
        }
        // The executor state mirrors the stage the operation declares, for example
        // SETTING_REMOTE_OFFER for a RemoteOfferOperation.
        this.state = operation.getState();
        operation.execute(new ExecuteCallback(operation, this));
    }

    private void scheduleRetry(OperationBase<?> operation, double duration) {
        // A zero duration means no retry, so the operation is simply dropped by the caller's
        // removal.
        if (duration == 0.0d) {
            return;
        }
        LogManager.log(LogLevel.INFO, "OperationExecutor", operation.getName() + " failed, will be executed after " + duration + " sec");
        // The duration is in seconds: 1.5 becomes a 1500 ms delay before retryOperation re-adds
        // the operation. new Handler() binds to the calling thread's Looper.
        new Handler().postDelayed(() -> retryOperation(operation, this), (long) (duration * 1000));
    }

    /**
     * <p>Puts a failed operation back into the queue of the executor.</p>
     * @param operation     operation to retry
     * @param operationExecutor      executor that runs the operation again
     */
    private static void retryOperation(OperationBase<?> operation, OperationExecutor operationExecutor) {
        // Clearing the flag lets the callbacks act on this operation's results again after
        // handleResult had set it.
        operation.setActive(false);
        operationExecutor.addOperation(operation);
    }

    private void handleResult(OperationBase<?> operation, ErrorInfo error, boolean rollback) {
        // The flag is set first, so any later stage callback for this operation returns early.
        operation.setActive(true);
        // Whatever the outcome, any answer timeout is stopped and currentOperation is cleared.
        cancelWaitTimer();
        if (error == null) {
            LogManager.log(LogLevel.INFO, "OperationExecutor", operation.getName() + " finished successfully");
            // Removal comes before onComplete, so the next queued operation has already started
            // when this operation's own handler runs.
            removeOperation(operation);
            operation.onComplete();
            return;
        }
        if (rollback) {
            LogManager.log(LogLevel.INFO, "OperationExecutor", operation.getName() + " failed, rolling back");
            // Error 4015 and three-way joins skip rollback: the operation is removed and told of
            // the error directly.
            if (error.getCode() == 4015 || (operation instanceof ThreeWayJoinOperation)) {
                removeOperation(operation);
                operation.onError(error);
                return;
            }
            // In every other case the operation rolls back first, and RollbackCallback then
            // retries or reports it and removes it.
            rollback(operation, new RollbackCallback(error, this, operation));
            return;
        }
        LogManager.log(LogLevel.INFO, "OperationExecutor", operation.getName() + " failed, no need to rollback");
        // The retry is only scheduled here; the delayed re-add happens after removeOperation has
        // already updated the queue.
        scheduleRetry(operation, error.duration);
        removeOperation(operation);
    }

    private void failInvalidOperation(OperationBase<?> operation) {
        ErrorInfo error = new ErrorInfo(4005, "Operation is not valid.");
        LogManager.log(LogLevel.ERROR, "OperationExecutor", operation.getName() + " " + error.getMessage());
        handleResult(operation, error, false);
        operation.onError(error);
    }

    private void startWaitingForRespond(OperationBase<?> operation) {
        // A settled or cancelled operation never starts a wait.
        if (operation.getActive()) {
            return;
        }
        this.state = ExecutorState.WAITING_RESPOND_CALL_UPDATE;
        LogManager.log(LogLevel.INFO, "OperationExecutor", "Waiting for respondCallUpdate ");
        this.currentOperation = operation;
        this.waitTimer = new Timer();
        this.waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread and hands the timeout to the dispatcher
                // together with the call. getTimeout() is in seconds, so 30 schedules the task
                // after 30000 ms.
                OperationExecutor.this.getDispatcher().runUnlessEnded(() -> OperationExecutor.onRespondTimeoutFrom(OperationExecutor.this), operation.getCall());
            }
        }, operation.getTimeout() * 1000);
    }

    private void rollback(OperationBase<?> operation, OperationCallback operationInterface) {
        // An ended call needs no rollback, so the callback completes at once.
        if (operation.getCall().getState().getState() == CallState.CallStatus.ENDED) {
            operationInterface.onComplete();
        } else {
            this.state = ExecutorState.PROCESSING_ROLLBACK;
            // The operation rolls back its SDP (a local offer operation by renegotiating); the
            // result reaches the given callback through RollbackResultCallback.
            operation.rollback(new RollbackResultCallback(operationInterface));
        }
    }

    /**
     * Works when no timer exists, and also forgets the awaited operation.
     */
    private void cancelWaitTimer() {
        Timer timer = this.waitTimer;
        if (timer != null) {
            timer.cancel();
        }
        this.waitTimer = null;
        this.currentOperation = null;
    }

    private void onRespondTimeout() {
        if (this.currentOperation == null) {
            cancelWaitTimer();
        }
        OperationBase<?> operationBase = this.currentOperation;
        if (operationBase == null) {
            return;
        }
        // The awaited operation fails with 4008, goes through rollback handling and is then told
        // of the error.
        ErrorInfo error = new ErrorInfo(4008, "Operation did not get response.");
        handleResult(operationBase, error, true);
        operationBase.onError(error);
    }

    public final void addOperation(OperationBase<?> operation) {
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "addOperationToQueue called with operation :" + operation.getName() + ", and executor state is :" + this.state);
        OperationBase<?> head = null;
        // An end or dispose operation that can run cancels every queued operation by setting its
        // flag, so their pending callbacks are ignored. It then clears the queue, resets the
        // executor to IDLE and runs at once. If it cannot run, it is only queued.
        if ((operation instanceof EndCallOperation) || (operation instanceof DisposeCallOperation)) {
            if (!operation.canExecute()) {
                enqueue(operation);
                return;
            }
            for (OperationBase<?> queued : operationQueue) {
                queued.setActive(true);
                LogManager.log(LogLevel.TRACE, "OperationExecutor", "Operation cancelled: " + queued.getName());
            }
            operationQueue.clear();
            LogManager.log(LogLevel.TRACE, "OperationExecutor", "Operation executor queue cleared. All operations removed.");
            this.state = ExecutorState.IDLE;
        }
        if (operationQueue.size() > 0) {
            head = operationQueue.get(0);
        }
        // A remote offer arriving while an answer handler is at the head waits in the queue during
        // SETTING_ANSWER. Otherwise the head is failed with 491 and removed, and it is told of the
        // error only while CREATING_OFFER, after which the remote offer goes on.
        if (head != null && (head instanceof AnswerHandler)) {
            if (operation instanceof RemoteOfferOperation) {
                if (this.state == ExecutorState.SETTING_ANSWER) {
                    enqueue(operation);
                    return;
                }
                LogManager.log(LogLevel.INFO, "OperationExecutor", "Local offer cancelled");
                ErrorInfo error = new ErrorInfo(491, "Request is pending, so it is cancelled.");
                if (this.state == ExecutorState.CREATING_OFFER) {
                    head.onError(error);
                }
                handleResult(head, error, false);
                this.currentOperation = null;
            }
        }
        // For a busy executor with a full queue: slow-start remote offers, and an answer operation
        // behind a session-progress head, wait in the queue. Answer handlers fail with 10, or with
        // 491 behind a remote offer. Other remote offers are dropped or rejected, and anything
        // else is discarded.
        if (this.state != ExecutorState.IDLE && operationQueue.size() >= this.maxQueueSize) {
            if (!(operation instanceof SlowStartRemoteOfferOperation)) {
                if (operation instanceof AnswerHandler) {
                    ErrorInfo error = new ErrorInfo(10, "Another operation is in progress.");
                    if (head instanceof RemoteOfferOperation) {
                        error = new ErrorInfo(491, "Another remote offer operation is in progress.");
                    }
                    operation.onError(error);
                    LogManager.log(LogLevel.ERROR, "OperationExecutor", operation.getName() + " failed , Another operation is in progress.");
                    return;
                }
                if (operation instanceof RemoteOfferOperation) {
                    // A remote offer for the same event as the pending one is dropped, any other is rejected
                    if (head != null && (head instanceof RemoteOfferOperation)) {
                        // A pre-accept offer may be followed by its accepting remote offer, which
                        // waits behind it.
                        if ((head instanceof IncomingCallPreAcceptOperation) && (operation instanceof IncomingCallAcceptRemoteOfferOperation)) {
                            enqueue(operation);
                            return;
                        }
                        // Same event id: a duplicate of the pending offer, ignored.
                        if (Objects.equals(((RemoteOfferOperation) head).getEventId(), ((RemoteOfferOperation) operation).getEventId())) {
                            return;
                        }
                    }
                    ((RemoteOfferOperation) operation).sendRespondCallUpdateReject();
                    return;
                }
                if (!(operation instanceof AnswerOperation) || !(head instanceof SessionProgressOperation)) {
                    return;
                }
            }
            enqueue(operation);
            return;
        }
        // When idle or under capacity, the operation is queued and executeNext runs the head,
        // which may be an earlier operation rather than this one.
        enqueue(operation);
        executeNext();
    }

    public final void failCurrentOperation(ErrorInfo error) {
        OperationBase<?> operationBase = this.currentOperation;
        if (operationBase == null) {
            return;
        }
        // Fails the awaited operation with rollback handling; codes 4015, 491 and 49 do not
        // trigger a separate onError call.
        handleResult(operationBase, error, true);
        if ((error instanceof ErrorInfo) && error.getCode() != 4015 && error.getCode() != 491 && error.getCode() != 49) {
            operationBase.onError(error);
        }
    }

    /**
     * Takes the server's answer for the awaited operation. If the answer overtakes the REST reply
     * while in SENDING_REST, the queue head is used. ExecuteResultCallback then finds the state is
     * no longer SENDING_REST and starts no wait.
     */
    public final void onRespondCallUpdate(String sdp) {
        if (this.currentOperation == null) {
            if (ExecutorState.SENDING_REST == this.state) {
                LogManager.log(LogLevel.INFO, "OperationExecutor", "RespondCallUpdate is received when waiting for REST response. Answer will be set for first operation in queue.");
                this.currentOperation = operationQueue.get(0);
            } else {
                LogManager.log(LogLevel.INFO, "OperationExecutor", "RespondCallUpdate is received, but there was no operation waiting for an answer!");
                return;
            }
        }
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "RespondCallUpdate is received");
        final OperationBase<?> operationBase = this.currentOperation;
        cancelWaitTimer();
        // SETTING_ANSWER makes a remote offer arriving now wait in the queue instead of cancelling
        // this operation.
        this.state = ExecutorState.SETTING_ANSWER;
        AnswerHandler answerHandler = operationBase instanceof AnswerHandler ? (AnswerHandler) operationBase : null;
        if (answerHandler == null) {
            return;
        }
        answerHandler.setAnswer(sdp, new ResultCallback() {
            @Override
            public void onSuccess(String sdpString) {
                // A successful answer finishes the operation and starts the next queued one.
                OperationExecutor.this.handleResult(operationBase, null, true);
            }

            @Override
            public void onFail(ErrorInfo error) {
                LogManager.log(LogLevel.ERROR, "OperationExecutor", "setting incoming answer process can not be completed. Error: " + (error == null ? null : error.getMessage()));
                OperationExecutor.this.handleResult(operationBase, error, true);
                operationBase.onError(error);
            }
        });
    }

    /**
     * Holds no members, and the marker constructor only delegates to the private one.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
