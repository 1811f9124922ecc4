/*
 * Hands out request and query-parameter objects through obtain methods that all follow the same
 * steps. Each fills its cache slot if empty, records the object as the last one handed out, clears
 * the slot and returns the object.
 */
package app.rest;

import org.json.JSONObject;

public final class RestRequestFactory {
    public static final RestRequestFactory INSTANCE = new RestRequestFactory();

    /**
     * Each cache slot is cleared at the end of its obtain method and no other method fills it, so
     * every obtain call builds a new object from its arguments; the matching last field keeps the
     * most recent one.
     */
    private static RestPostRequest cachedPost;
    private static RestPostRequest lastPost;
    private static RestPutRequest cachedPut;
    private static RestPutRequest lastPut;
    private static RestDeleteRequest cachedDelete;
    private static RestDeleteRequest lastDelete;
    private static RequestParams cachedParams;
    private static RequestParams lastParams;

    private RestRequestFactory() {
    }

    public static RestDeleteRequest obtainDeleteRequest(String url) {
        if (cachedDelete == null) {
            cachedDelete = new RestDeleteRequest(url);
        }
        RestDeleteRequest request = cachedDelete;
        lastDelete = request;
        cachedDelete = null;
        return request;
    }

    public static RestPostRequest obtainPostRequest(JSONObject body, String url) {
        if (cachedPost == null) {
            cachedPost = new RestPostRequest(body, url);
        }
        RestPostRequest request = cachedPost;
        lastPost = request;
        cachedPost = null;
        return request;
    }

    public static RestPutRequest obtainPutRequest(JSONObject body, String url) {
        if (cachedPut == null) {
            cachedPut = new RestPutRequest(body, url);
        }
        RestPutRequest request = cachedPut;
        lastPut = request;
        cachedPut = null;
        return request;
    }

    public static RequestParams obtainRequestParams() {
        if (cachedParams == null) {
            cachedParams = new RequestParams();
        }
        RequestParams params = cachedParams;
        lastParams = params;
        cachedParams = null;
        return params;
    }
}
