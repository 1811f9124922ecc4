package app.crypto.exception;

/**
 * Thrown when the crypto support cannot be made ready, for example when loading it fails.
 */
public class CryptoException extends Exception {
}
