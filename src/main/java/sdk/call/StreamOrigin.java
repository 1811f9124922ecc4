package sdk.call;

/**
 * Defines the origin of a stream: local or remote
 */
public enum StreamOrigin {
    /**
     * Only two values, so every stream is either local or remote.
     */
    LOCAL,
    REMOTE
}
