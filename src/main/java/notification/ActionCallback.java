package notification;

/**
 *  Callback with one method for completion and one for cancellation.
 */
public abstract class ActionCallback {
    /**
     * Both methods are abstract, so every subclass must handle cancellation as well.
     */
    public abstract void onComplete();

    public abstract void onCancel();
}
