package app.crypto;

/**
 * Names what is encrypted; its bytes are authenticated with every message, so a message decrypts
 * only under the header it was encrypted with.
 */
public final class Header {
    private final byte[] aad;

    public Header(byte[] aad) {
        this.aad = aad;
    }

    public byte[] getAad() {
        return aad;
    }
}
