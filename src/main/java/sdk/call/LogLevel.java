package sdk.call;

/**
 * The <code>LogLevel</code> class represents an enumeration of different message types
 * available when a <code>LogListener</code> has been set, to log different events at
 * different levels.
 *
 */
public enum LogLevel {

    /**
     * Error messages (severe error events that break client functionality)
     */
    ERROR,

    /**
     * Warning messages (reported errors that the application should handle)
     */
    WARNING,

    /**
     * Informational messages
     */
    INFO,

    /**
     * Trace messages (fine-grained informational events that are useful for debugging)
     */
    TRACE,

    /**
     * Messages from Native WebRTC Platform code
     */
    TRACE_WEBRTC
}
