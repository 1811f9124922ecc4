package app.crypto.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  Improved version of ByteArrayOutputStream
 *  that gives access to the backing byte array
 *  without the copy.
 */
public class ExactByteArrayStream extends ByteArrayOutputStream {

    /**
     * Creates a new byte array output stream with the given initial capacity.
     * @param size {@code int}
     */
    public ExactByteArrayStream(int size) {
        super(size);
    }

    /**
     * <p>
     * Returns the contents of the internal byte array directly.
     * If it is not an exact fit, an IOException is thrown.
     *
     * @return the exact buffer array
     * @throws IOException Array size does not match
     */
    public byte[] exactBytes() throws IOException {
        // This returns the live buffer, not a copy, so later writes change what the caller holds.
        // Created with 16 and given exactly 16 bytes it returns buf; with 10 bytes it throws.
        if (buf.length != count)
            throw new IOException("Size supplied is too small");
        return buf;
    }
}
