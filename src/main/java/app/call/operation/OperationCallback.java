package app.call.operation;

import sdk.call.ErrorInfo;

/**
 * <p>Callback through which a stage of an operation reports whether it completed successfully or failed.</p>
 */
public interface OperationCallback {
    void onComplete();

    /**
     * May receive null; callbacks here log it as null and pass it on.
     */
    void onFail(ErrorInfo errorResult);
}
