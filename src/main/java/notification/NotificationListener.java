package notification;

/**
 * Defines the callback for receiving notification from WebSocket.
 */
public interface NotificationListener {

    /**
     * component is null when sent by EngineSocket. NotificationComponent passes itself as
     * component.
     */
    void onStateChanged(NotificationComponent component, NotificationState state);


    void onMessage(String message);
}
