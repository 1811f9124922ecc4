package app.crypto.stream;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypting input stream that works off the {@link TagHoldingInputStream}
 * to make sure that authentication occurs when the stream is consumed or dropped
 */
public class DecryptingInputStream extends InputStream {

    // Reads input while holding back the tag
    private final TagHoldingInputStream cipherInput;

    // The cipher that is used for the decryption
    private final NativeGCMCipher cipher;

    /**
     * Guards finishDecryption so the final cipher calls run once, whether end of stream or close
     * comes first.
     */
    private boolean finished = false;

    /**
     * Constructor for the {@link DecryptingInputStream}.
     *
     * @param inputStream  The input stream to read the encrypted data from
     * @param cipher       The cipher to use for the decryption process
     * @param tagSize      Size of the tag used at encrypt time
     */
    public DecryptingInputStream(
            final InputStream inputStream,
            final NativeGCMCipher cipher,
            int tagSize) {
        this.cipherInput = new TagHoldingInputStream(inputStream, tagSize);
        this.cipher = cipher;
    }

    /**
     * Called to finish up the decryption process
     * @throws IOException Tag verification failure
     */
    private void finishDecryption() throws IOException {
        if (finished)
            return;

        // Set before the cipher calls so that a throw from them is not retried on a later close.
        finished = true;
        try {
            // Do the final decryption step
            byte[] tag = cipherInput.getTail();
            // getTail throws if the source held fewer than tagSize bytes; the finally block still
            // runs destroy().
            cipher.decryptFinal(tag, tag.length);
        } finally {
            // In finally so destroy() runs even when the preceding call throws.
            cipher.destroy();
        }
    }

    @Override
    public int available() throws IOException {
        return cipherInput.available();
    }

    @Override
    public void close() throws IOException {
        try {
            // cipherInput is closed even if finishing throws, and that exception still reaches the
            // caller.
            finishDecryption();
        } finally {
            cipherInput.close();
        }
    }

    @Override
    public void mark(int readLimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Reading single bytes is not supported
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public int read() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read in characters, decrypts them, and returns the number of decrypted characters
     *
     * @param buffer  The buffer to read the decrypted data into
     * @return  The total number of bytes read into the buffer, or -1 if there
     *          is no more data because the end of the stream has been reached.
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Read in characters, decrypts them, and returns the number of decrypted characters
     *
     * @param buffer  The buffer to read the decrypted data into
     * @param offset  The start offset in array buffer at which the data is written
     * @param length  The maximum number of bytes to read
     * @return  the total number of bytes read into the buffer, or -1 if there
     *          is no more data because the end of the stream has been reached.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Support the standard contract around reading (see InputStream)
        if (buffer.length < offset + length) {
            throw new ArrayIndexOutOfBoundsException(offset + length);
        }

        // cipherInput never hands out the trailing tagSize bytes, so only data before them reaches
        // update, whose output overwrites the input in place at the same offset.
        int toWrite = cipherInput.read(buffer, offset, length);
        if (toWrite == -1) {
            // Reading to -1 finishes decryption, so a reader that consumes the whole stream does
            // not depend on close().
            finishDecryption();
            return -1;
        } else  {
            // Do the decryption step
            return cipher.update(buffer, offset, toWrite, buffer, offset);
        }
    }

    @Override
    public synchronized void reset() {
        throw new UnsupportedOperationException();
    }

    private byte [] skipBuffer;

    /**
     * Skip some number of bytes in the stream
     *
     * @param byteCount The number of bytes to skip
     * @return the actual number of bytes skipped, or -1 if none were skipped
     */
    @Override
    public long skip(long byteCount) throws IOException {
        // Allocate a temp buffer to read and discard
        if (skipBuffer == null)
            skipBuffer = new byte[256];

        // A byteCount of zero or less skips nothing and so returns -1.
        long skipped = 0;
        while (byteCount > 0) {
            // Example: skip(600) reads 256, 256, then 88 bytes.
            int toRead = (int) Math.min(byteCount, skipBuffer.length);
            // Skipped bytes still pass through read so the cipher processes them and later output
            // stays in step.
            int read = read(skipBuffer, 0, toRead);
            if (read < 0)
                break;
            skipped += read;
            byteCount -= read;
        }

        // Nothing skipped is reported as -1
        return skipped == 0 ? -1 : skipped;
    }
}
