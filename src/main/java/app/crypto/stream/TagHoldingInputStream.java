package app.crypto.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Reads from an {@link InputStream} with end of stream checking.
 *
 * Allows  the consumer read up to the last N bytes from the stream separately
 * so that the tail of a cipher stream may easily be stripped off to use separately.
 * </p>
 */
public class TagHoldingInputStream extends FilterInputStream {

    /**
     * Holds the most recent bytes from in, in stream order; read never returns them.
     */
    private final byte[] tailBuffer;
    private final int tailSize;

    /**
     * Number of valid bytes at the start of tailBuffer, from 0 up to tailSize.
     */
    private int tailCount;
    /**
     * Once set, every later read returns -1, even if the call that set it still returned data.
     */
    private boolean endOfStream;

    /**
     * Protected, so only this package or subclasses can build it, as DecryptingInputStream does.
     */
    protected TagHoldingInputStream(InputStream in, int tailSize) {
        super(in);

        this.tailBuffer = new byte[tailSize];
        this.tailSize = tailSize;
    }

    /**
     * Copies the tail end of the read chunk to the tail buffer
     *
     * @param readBuf       Read chunk buffer
     * @param totalRead     Number of bytes stored in the read chunk
     * @param tailRead      Number of bytes put into the tail buffer
     * @param offset        Offset at of the read chunk
     * @return              Amount of bytes that can safely be read
     */
    private int updateTail(byte[] readBuf, int totalRead, int tailRead, int offset) {

        // Example: tailSize 16, tailRead 10, totalRead 40 leaves 6 free slots. The last 6 chunk
        // bytes go in front of the 10 fresh ones, tailCount becomes 16 and 34 bytes are returned.
        // With totalRead no larger than tailSpace, 0 is returned.
        int tailSpace = (tailSize - tailRead);
        int tailCopyFrom = Math.max(0, totalRead - tailSpace);
        int tailCopyCount = Math.min(tailSpace, totalRead);

        if (tailCopyCount > 0) {
            // Make room for the tail buffer
            if (tailRead > 0)
                System.arraycopy(tailBuffer, 0, tailBuffer, tailCopyCount, tailRead);

            // Populate the tail buffer with data
            System.arraycopy(readBuf, offset + tailCopyFrom, tailBuffer, 0, tailCopyCount);
        }

        // Return amount of safe to read bytes
        tailCount = (tailRead + tailCopyCount);
        return tailCopyFrom;
    }

    /**
     * Reads a chunk of data from the stream,
     * making sure that no bytes are returned that would
     * be part of the trailing tailBuffer
     *
     * @param readBuf       Buffer to read data into
     * @param readOffset    Offset of the read buffer
     * @param wantedRead    Amount of bytes wanted to be read
     * @return              Actual number of bytes read
     * @throws IOException  Error reading from input
     */
    private int readChunk(byte[] readBuf, int readOffset, int wantedRead) throws IOException {

        int read = 0;

        // Old tail bytes come first in stream order, so fresh data is read after a gap of
        // tailCount and the old tail is copied into that gap.
        if (wantedRead >= tailCount) {
            // Have enough space remaining in the read buffer
            // to be able to copy the tail in and populate

            int tailFound = in.read(readBuf, readOffset + tailCount, wantedRead - tailCount);
            // Nothing new was read, so the old tail stays in tailBuffer as the final held-back
            // bytes.
            if (tailFound == -1) {
                endOfStream = true;
                return -1;
            }

            // Read the tail from the last go
            if (tailCount > 0)
                System.arraycopy(tailBuffer, 0, readBuf, readOffset, tailCount);

            // Number of bytes now stored in the read buffer
            int bytesRead = tailCount + tailFound;

            // Read in the tail from input
            // If EOS is found, we can continue
            // because there may still be data in the tail buffer
            int tailFetch = in.read(tailBuffer, 0, tailSize);
            // End of input is not reported yet: bytes in readBuf may still be returned, and the
            // next call gives -1.
            if (tailFetch == -1) {
                endOfStream = true;
                tailFetch = 0;
            }

            // Return how many bytes we can read
            read = updateTail(readBuf, bytesRead, tailFetch, readOffset);
            return read;
        }

        // Can't even store the tail buffer in the given space

        // Whatever was already in the buffer is how much we could
        // potentially read, without touching the tail
        int safeLength = tailCount - wantedRead;

        // Copy what we can
        System.arraycopy(tailBuffer, 0, readBuf, readOffset, wantedRead);

        // Move the remaining bytes to the start of the tail buffer
        System.arraycopy(tailBuffer, wantedRead, tailBuffer, 0, safeLength);

        // Try to read a tail worth of data
        int tailFetch = in.read(tailBuffer, safeLength, tailSize - safeLength);
        // The copy-out is undone so tailBuffer again holds the final tailCount bytes, all held
        // back.
        if (tailFetch == -1) {
            // Last safe bytes were reached
            System.arraycopy(tailBuffer, 0, tailBuffer, wantedRead, safeLength);
            System.arraycopy(readBuf, readOffset, tailBuffer, 0, wantedRead);
            endOfStream = true;
            return -1;
        }

        // Total amount now copied
        int totalCopied = safeLength + tailFetch;

        // Update everything that is currently in the tail and do
        // as much copying as we can do

        read = updateTail(readBuf, wantedRead, totalCopied, readOffset);

        // Normal chunk
        return read;
    }

    /**
     * Returns the tail bytes of the input stream
     *
     * @return Last read bytes of the stream
     * @throws IOException If not enough data found for the requested size
     */
    public byte[] getTail() throws IOException {
        // Only a stream of at least tailSize bytes fills the buffer. The internal array is
        // returned, not a copy.
        if (tailCount != tailSize)
            throw new IOException("Not enough tail data");
        return tailBuffer;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        // Read 1 byte at a time
        byte[] single = new byte[1];
        while (true) {
            int res = read(single, 0, 1);
            if (res == 0)
                continue;
            if (res == -1)
                return -1;
            return single[0] & 0xFF;
        }
    }

    @Override
    public int read(byte[] byteBuffer, int byteOffset, int byteCount) throws IOException {
        if (endOfStream)
            return -1;

        // A zero-length request returns 0 without touching the underlying stream.
        if (byteCount == 0)
            return 0;

        int res = 0;
        // readChunk returns 0 when a whole chunk went into the tail, so it loops until data or end
        // of input.
        while (res == 0) {
            res = readChunk(byteBuffer, byteOffset, byteCount);
        }

        return res;
    }
}
