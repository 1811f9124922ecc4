/*
 * Base for the GET, POST, PUT and DELETE requests. It holds the method, URL, header list and
 * optional JSON body, all fixed at construction, plus a response handler that RestManager attaches
 * just before running the request.
 */
package app.rest;

import org.json.JSONObject;

public abstract class RestRequest {

    public static final Companion Companion = new Companion();

    private final JSONObject body;

    private final String method;

    private final HeaderList headers;

    private final String url;

    /**
     * The only mutable field; it is set by the execute methods and read when the result is
     * delivered.
     */
    private ResponseHandler responseHandler;

    public static final class Companion {

        private Companion() {
        }
    }

    protected RestRequest(final String method, final String url, final HeaderList headers,
                       final JSONObject body) {
        super();
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public final Header[] getHeaders() {
        final Header[] headersListToObject;
        if (this.headers != null) {
            // Returns a new array on each call, in insertion order; with no header list the result
            // is an empty array, never null.
            headersListToObject = this.headers.getHeaders().toArray(new Header[0]);
            if (headersListToObject == null) {
                return new Header[0];
            } else {
                return headersListToObject;
            }
        } else {
            return new Header[0];
        }
    }

    public final JSONObject getBody() {
        return body;
    }

    public final HeaderList getHeaderList() {
        return headers;
    }

    public final String getMethod() {
        return method;
    }

    public final ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public final String getUrl() {
        return url;
    }

    public final void setResponseHandler(final ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }
}
