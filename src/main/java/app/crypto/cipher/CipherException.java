package app.crypto.cipher;

import java.io.IOException;

/**
 * Thrown by the cipher when it cannot start or when a message fails authentication.
 */
public class CipherException extends IOException {
    public CipherException(String message) {
        super(message);
    }
}
