package app.rest;

import org.json.JSONObject;

public final class RestPutRequest extends RestRequest {

    /**
     * Uses the headers for the current auth mode, built at construction.
     */
    public RestPutRequest(final JSONObject body, final String url) {
        this(RestUtils.authModeHeaders(), body, url);
    }

    /**
     * Create PUT request
     * @param headers headers list
     * @param body JSON object
     * @param url url
     */
    public RestPutRequest(final HeaderList headers, final JSONObject body, final String url) {
        // Like POST, the body is kept as given and its text goes to the handler on execute.
        super("PUT", url, headers, body);
    }
}
