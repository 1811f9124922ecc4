package app.playservices;

import java.util.Arrays;

/**
 * A signing certificate, equal to another exactly when their encoded bytes are equal.
 */
class r_2 {
    private final byte[] bytes;

    r_2(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof r_2 && Arrays.equals(bytes, ((r_2) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
