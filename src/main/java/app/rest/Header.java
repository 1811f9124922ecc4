/*
 * Holds one name/value pair used for query parameters and message headers. The name must be
 * non-null and the value may be null. Equality, hashing and the text form each use both parts.
 */
package app.rest;

import java.util.Arrays;

/**
 * Basic name/value pair class
 * As it used for both query param, message headers,
 */
public final class Header {

    public final String name;

    public final String value;

    public Header(final String name, final String value) {
        super();
        // Rejecting a null name here means equals and hashCode can read the name without any
        // further null check.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if ((other instanceof Header)) {
            return (kotlin.jvm.internal.Intrinsics.areEqual(this.name, ((Header) other).name))
                    && (kotlin.jvm.internal.Intrinsics.areEqual(String.valueOf(this.value), ((Header) other).value));
        }
        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(new String[]{this.name, this.value});
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        // A null value prints as the bare name, so Header("page","2") gives page=2 while a header
        // named gzip with a null value gives gzip.
        if (value != null) {
            sb.append("=");
            sb.append(value);
        }
        return sb.toString();
    }
}
