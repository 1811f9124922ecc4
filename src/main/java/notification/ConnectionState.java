package notification;

/**
 * Describes a connection state.
 */
public enum ConnectionState {
    /**
     * Connected state.
     */
    CONNECTED,

    /**
     * Disconnected state.
     */
    DISCONNECTED;
}
