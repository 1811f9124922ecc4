package app.playservices;

import java.util.Arrays;

/**
 * A signing certificate, equal to another exactly when their encoded bytes are equal.
 */
class CertificateBytes {
    private final byte[] bytes;

    CertificateBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CertificateBytes && Arrays.equals(bytes, ((CertificateBytes) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
