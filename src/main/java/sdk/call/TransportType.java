package sdk.call;

/**
 * Specific Transport Modes
 */

public enum TransportType {

    /**
     * Standard Web Socket Transport.
     */
    WebSocket

}
