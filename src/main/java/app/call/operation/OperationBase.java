package app.call.operation;

import com.ixroto.mobile.core.webrtc.ResultCallback;

import java.util.ArrayList;

import sdk.call.ErrorInfo;

import app.call.AbstractCall;
import app.call.CallState;

/**
 * Base class for operations performed on a call
 */
public abstract class OperationBase<T extends AbstractCall> {

    /**
     * Whether the operation is active
     */
    private boolean active;
    /**
     * Kind of the operation
     */
    private String kind;
    /**
     * Name of the operation
     */
    private String name;
    /**
     * Call which operation will be performed on
     */
    private T call;
    /**
     * Tag to be used by logger
     */
    private String tag = "Operation";
    /**
     * State of the operation
     */
    private ExecutorState state = ExecutorState.EXECUTING_OPERATION;
    /**
     * Timeout
     */
    private int timeout = 32;
    /**
     * Call states in which the operation can execute
     */
    private ArrayList<CallState.CallStatus> validStates = new ArrayList<>();

    /**
     * Create an operation with the given call.
     *
     * @param call : {@link AbstractCall}
     */
    protected OperationBase(T call) {
        // The list of valid states starts empty, so a subclass whose canExecute checks it cannot
        // run until its constructor adds states.
        this.call = call;
    }

    public abstract void onError(ErrorInfo error);

    public abstract void onComplete();

    public abstract void execute(OperationCallback operationCallback);

    /**
     * This returns the live list, not a copy. Subclasses add their allowed states to it directly.
     */
    public final ArrayList<CallState.CallStatus> getValidStates() {
        return validStates;
    }

    public final T getCall() {
        return call;
    }

    public final boolean getActive() {
        return active;
    }

    public final ExecutorState getState() {
        return state;
    }

    public final String getName() {
        return name;
    }

    public final String getTag() {
        return tag;
    }

    public final int getTimeout() {
        return timeout;
    }

    public abstract boolean canExecute();

    public abstract void sendRequest(OperationCallback operationCallback);

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setState(ExecutorState executorState) {
        this.state = executorState;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setKind(String kind) {
        this.kind = kind;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The operation's rollback step. By default this rolls back the SDP; LocalOfferOperation
     * overrides it to renegotiate.
     */
    public void rollback(ResultCallback webRTCHandler) {
        call.getWebRTCCall().rollbackSdp(webRTCHandler);
    }
}
