package app.rest;

import org.json.JSONObject;

public final class RestPostRequest extends RestRequest {

    /**
     * Uses the headers for the current auth mode; the body is serialized when sent.
     */
    public RestPostRequest(final JSONObject body, final String url) {
        this(RestUtils.authModeHeaders(), body, url);
    }

    /**
     * Create post request
     * @param headers headers list
     * @param body a JSON object, that will be added to the HTTP message
     * @param url url
     */
    public RestPostRequest(final HeaderList headers, final JSONObject body, final String url) {
        // The JSON body is stored as given; RestManager copies its text to the handler.
        super("POST", url, headers, body);
    }
}
