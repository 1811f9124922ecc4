package notification;

/**
 *  Engine of the notification channel, with one method to connect it and one to disconnect it.
 */
public abstract class ActionCallback {
    /**
     * Both methods are abstract, so every subclass must handle disconnecting as well.
     */
    public abstract void connect();

    public abstract void disconnect();
}
