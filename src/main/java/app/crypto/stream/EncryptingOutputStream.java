package app.crypto.stream;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Encrypts data written to it block by block and sends it to the
 * backing {@link OutputStream}.
 * </p>
 *
 * <p>
 * <b>Important:</b>
 * Make sure to always call {@link EncryptingOutputStream#close()} when you are done with the stream,
 * as on close this stream will emit a final block containing
 * an authentication tag, so it has information required to decrypt the stream.
 * </p>
 */
public class EncryptingOutputStream extends OutputStream {

    /* The stream to write the encrypted data to */
    private final OutputStream output;

    /* The cipher that is used for the encryption  */
    private final NativeGCMCipher cipher;

    /* Buffer to encrypt blocks of data */
    private final byte[] encryptBuffer;

    /* The size of each plaintext block */
    private final int blockSize;

    /* Buffer for the authentication tag */
    private  final byte[] tagBuffer;

    /* Track to see if the stream is closed  */
    private boolean closed = false;

    /**
     * Constructor for the EncryptingOutputStream.
     *
     * @param outputStream   The {@link OutputStream} to write encrypted data to
     * @param cipher         The {@link NativeGCMCipher} to encrypt with
     * @param encryptBuffer  An optional block to buffer encryption. User must ensure it is large enough.
     *                       If null, it will be created with 256 bytes plus the cipher's overhead.
     * @param tagSize        How large to make the authentication tag
     */
    public EncryptingOutputStream(
            final OutputStream outputStream,
            final NativeGCMCipher cipher,
            final byte[] encryptBuffer,
            int tagSize)
    {
        this.output = outputStream;
        this.cipher = cipher;

        // Written as-is on close, so the reader's tag size must equal tagSize.
        this.tagBuffer = new byte[tagSize];

        int overhead = cipher.getCipherBlockSize();
        if (encryptBuffer == null) {
            // The default gives a block size of exactly 256 plaintext bytes.
            this.encryptBuffer = new byte[overhead + 256];
        } else {
            // Sanity check block size

            final int counterSize = 1;
            // One byte beyond overhead keeps blockSize at 1 or more, so write never divides by
            // zero.
            if (encryptBuffer.length < overhead + counterSize) {
                throw new IllegalArgumentException(
                        "encryptBuffer cannot be smaller than " + (overhead + counterSize) + "B");
            }

            this.encryptBuffer = encryptBuffer;
        }

        // Each update writes into encryptBuffer from index 0, so a block plus overhead must fit.
        // If overhead were 16, a 272-byte buffer would give 256-byte blocks.
        this.blockSize = this.encryptBuffer.length - overhead;
    }

    /**
     * Finish encrypting the data stream
     *
     * @throws IOException Unable to flush last block
     */
    private void finishEncryption() throws IOException {
        if (closed)
            return;
        // Set before the cipher calls so a second close, or one after a failure, writes no further
        // tail.
        closed = true;

        try {
            // Do the final encryption step and write everything we have
            this.cipher.encryptFinal(tagBuffer, tagBuffer.length);
            // Appended after all ciphertext; a stream that is never closed ends without it.
            this.output.write(tagBuffer);
        } finally {
            // Free the resources allocated for the encryption
            this.cipher.destroy();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            finishEncryption();
        } finally {
            // The underlying stream closes even if finishing throws.
            this.output.close();
        }
    }

    @Override
    public void flush() throws IOException {
        // Flushing does not finish encryption; the tail is written only by close.
        this.output.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Allocates a one-byte array per call, so the array overloads suit bulk writes.
        write(new byte[] { (byte)oneByte }, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Support the standard contract around writing (see OutputStream)
        if (buffer.length < offset + count)
            throw new ArrayIndexOutOfBoundsException(offset + count);

        // Split the content into appropriate block sized chunks
        int blockCount = (count / blockSize);
        // Example: count 600 with blockSize 256 gives two full blocks and a final 88-byte block.
        int lastBlockSize = (count % blockSize);

        // Encrypt each block
        for (int i = 0; i < blockCount; i++, offset += blockSize) {
            // And write to the stream
            int bytesWritten = this.cipher.update(buffer, offset, blockSize, encryptBuffer, 0);
            // Only bytesWritten are sent, since update may emit fewer bytes than the buffer holds.
            this.output.write(encryptBuffer, 0, bytesWritten);
        }


        // Encrypt the last block
        if (lastBlockSize > 0) {
            int bytesWritten = this.cipher.update(buffer, offset, lastBlockSize, encryptBuffer, 0);
            this.output.write(encryptBuffer, 0, bytesWritten);
        }
    }
}
