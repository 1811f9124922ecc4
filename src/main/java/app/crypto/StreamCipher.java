/*
 * Declares stream wrappers for encryption and decryption under a Header; encryptStream also takes
 * a byte buffer, and both may fail with IO or crypto errors.
 */
package app.crypto;

import app.crypto.exception.CryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An authenticated cipher over streams.
 */
public interface StreamCipher {
    OutputStream encryptStream(OutputStream ost, Header header, byte[] encryptBuffer)
            throws IOException, CryptoException;

    InputStream decryptStream(InputStream ist, Header header) throws IOException, CryptoException;

    int getOverhead();
}
