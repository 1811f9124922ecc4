/*
 * The phases a call's command queue reports through `getCommandQueue().getState()`, which
 * `canExecute` checks read.
 */
package app.call.operation;

public enum ExecutorState {
    IDLE,
    CREATING_OFFER,

    SENDING_REST,
    WAITING_RESPOND_CALL_UPDATE,

    SETTING_ANSWER,
    PROCESSING_ROLLBACK,

    EXECUTING_OPERATION,
    SETTING_REMOTE_OFFER,
    CREATING_ANSWER
}
