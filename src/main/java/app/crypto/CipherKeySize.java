/*
 * Lists the supported key sizes; each one gives the byte lengths a GCM stream uses for its key,
 * nonce and tag.
 */
package app.crypto;

public enum CipherKeySize {
    KEY_128((byte) 1, 16, 12, 16),
    KEY_256((byte) 2, 32, 12, 16);

    /**
     * Written as the second header byte of each ciphertext and compared on decryption.
     */
    public final byte cipherId;
    public final int keyLength;
    public final int nonceLength;
    public final int tagLength;

    CipherKeySize(byte cipherId, int keyLength, int nonceLength,
                  int tagLength) {
        this.cipherId = cipherId;
        this.keyLength = keyLength;
        this.nonceLength = nonceLength;
        this.tagLength = tagLength;
    }
}
