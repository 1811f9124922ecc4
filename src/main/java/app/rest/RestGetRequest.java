package app.rest;

public final class RestGetRequest extends RestRequest {
    private RequestParams params;

    /**
     * Uses the headers for the current auth mode, built when the request is created.
     */
    public RestGetRequest(final RequestParams query, final String url) {
        this(query, RestUtils.authModeHeaders(), url);
    }

    /**
     * Create a Get request
     * @param params The application query
     * @param headers headers list
     * @param url url
     */
    public RestGetRequest(final RequestParams params,
                          final HeaderList headers,
                          final String url) {
        // The query is folded into the url now, so later changes to params do not reach the url.
        super("GET", RestUtils.buildUrl(url, params), headers, null);
        this.params = params;
    }
}
