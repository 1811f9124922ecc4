package app.crypto.util;

import app.crypto.exception.CryptoException;

/**
 * Makes the cipher implementation ready before first use.
 */
public interface NativeLoader {
    void load() throws CryptoException;
}
