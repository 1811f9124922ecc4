/*
 * Front end for streaming and one-shot authenticated encryption. The constructor wraps the
 * caller's key provider in a length check and builds a GcmCrypter on top of it, and each encrypt
 * or decrypt call is delegated to that cipher. The byte-array helpers size their output buffers
 * from the cipher's fixed overhead, so a ciphertext is the plaintext length plus header, nonce and
 * tag. isSupported reports whether the native library loads.
 */
package app.crypto;

import app.crypto.exception.CryptoException;
import app.crypto.keychain.KeyProvider;
import app.crypto.stream.ExactByteArrayStream;
import app.crypto.util.NativeLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamingCrypter {

    private final KeyProvider keyProvider;
    private final NativeLoader nativeLoader;
    private final StreamCipher streamCipher;

    public StreamingCrypter(KeyProvider keyProvider, NativeLoader nativeLoader,
                            CipherKeySize cipherKeySize) {
        // Both this field and the GcmCrypter get the checking wrapper, so a key or IV of the wrong
        // length is rejected when it is fetched, before encryptInit or decryptInit receives it.
        this.keyProvider = new LengthCheckingKeyProvider(keyProvider,
                cipherKeySize);
        this.nativeLoader = nativeLoader;
        this.streamCipher = new GcmCrypter(nativeLoader, this.keyProvider,
                cipherKeySize);
    }

    /**
     * Convenience method for decrypting short bytestrings.
     */
    public byte[] decrypt(byte[] message, Header header) throws IOException,
            CryptoException {
        int totalInput = message.length;
        InputStream ist = decryptStream(new ByteArrayInputStream(message),
                header);
        // Plaintext size is ciphertext size minus overhead, so a 130-byte message under KEY_128
        // yields 130 - 30 = 100 bytes.
        int totalOutput = totalInput - getCiphertextOverhead();
        ExactByteArrayStream pos = new ExactByteArrayStream(totalOutput);

        byte[] buffer = new byte[1024];
        int read;
        // Copies through a 1 KB buffer until the decrypting stream returns -1, and the stream is
        // closed only when that loop finishes without throwing.
        while ((read = ist.read(buffer)) != -1) {
            pos.write(buffer, 0, read);
        }
        ist.close();
        return pos.exactBytes();
    }

    /**
     * Convenience method for encrypting short bytestrings.
     */
    public byte[] encrypt(byte[] message, Header header) throws IOException,
            CryptoException {
        // For 100 plaintext bytes under KEY_128, the buffer is sized to 100 + 30 = 130 bytes.
        int totalLen = message.length + getCiphertextOverhead();
        ExactByteArrayStream pos = new ExactByteArrayStream(totalLen);
        OutputStream ost = encryptStream(pos, header, null);
        ost.write(message);
        // The stream is closed before the bytes are read back, so anything the wrapping stream
        // writes on close also lands in the buffer.
        ost.close();
        return pos.exactBytes();
    }

    /**
     * Returns an InputStream that decrypts the given InputStream using the
     * given header as authenticated-associated-data.
     */
    public InputStream decryptStream(InputStream ist, Header header) throws
            IOException, CryptoException {
        return streamCipher.decryptStream(ist, header);
    }

    /**
     * Returns the total number of bytes that will be encoded as overhead.
     */
    int getCiphertextOverhead() {
        return streamCipher.getOverhead();
    }

    /**
     * Returns an OutputStream that encrypts the given OutputStream using
     * the given header as authenticated-associated-data.
     */
    public OutputStream encryptStream(OutputStream ost,
                                      Header header,
                                      byte[] encryptBuffer) throws IOException,
            CryptoException {
        return streamCipher.encryptStream(ost, header, encryptBuffer);
    }

    public boolean isSupported() {
        try {
            // Any Throwable, including a linkage error when the native library is missing, is
            // treated as unsupported.
            nativeLoader.load();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
