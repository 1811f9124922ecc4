package app.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered name/value list. Duplicates are kept, and insertion order is the order headers are
 * produced.
 */
public final class HeaderList {
    private final List<Header> headers = new ArrayList<>();

    public HeaderList() {
    }

    /**
     * Add a new pair to the headers list
     * @param key name
     * @param value value
     */
    public void add(final String key, final String value) {
        headers.add(new Header(key, value));
    }

    /**
     * Returns the backing list itself, so changes made through it show up in this HeaderList.
     */
    public List<Header> getHeaders() {
        return headers;
    }
}
