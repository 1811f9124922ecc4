package app.rest;

/**
 * DELETE request that never carries a body; the body passed up is always null.
 */
public final class RestDeleteRequest extends RestRequest {

    /**
     * Headers are built once, here, from the auth mode and config current at construction.
     */
    public RestDeleteRequest(final String url) {
        this(RestUtils.authModeHeaders(), url);
    }

    /**
     * Create DELETE request
     * @param headers headers list
     * @param url url
     */
    public RestDeleteRequest(final HeaderList headers, final String url) {
        super("DELETE", url, headers, null);
    }
}
