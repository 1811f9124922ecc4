package sdk.call;

/**
 * The media type of a stream.
 */
public enum MediaType {
    /**
     * Video is the only media type this enum can express.
     */
    VIDEO;
}
