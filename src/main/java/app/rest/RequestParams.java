package app.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Query parameters of a GET request
 */
public final class RequestParams {

    /**
     * Query pairs reuse Header. Order is kept, and buildUrl appends them in this order.
     */
    private final List<Header> params = new ArrayList<>();

    /**
     * Returns the backing list; callers add parameters through it.
     */
    public final List<Header> getParams() {
        return params;
    }
}
