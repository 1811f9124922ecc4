/*
 * Wraps another KeyProvider and throws IllegalStateException for any key or IV whose byte length
 * differs from the chosen CipherKeySize, so a wrongly sized value is never returned.
 */
package app.crypto;

import app.crypto.keychain.KeyProvider;

class LengthCheckingKeyProvider implements KeyProvider {
    private final KeyProvider delegate;
    private final CipherKeySize keySize;

    public LengthCheckingKeyProvider(KeyProvider delegate,
            CipherKeySize keySize) {
        this.delegate = delegate;
        this.keySize = keySize;
    }

    /**
     * For example, a 16-byte key under KEY_256, where 32 is expected, gives the message "Key
     * should be 32 bytes long but is 16".
     */
    private void checkLength(byte[] buffer, int expectedLength, String name) {
        if (buffer.length != expectedLength) {
            throw new IllegalStateException(
                    name + " should be " + expectedLength + " bytes long " +
                            "but is " + buffer.length);
        }
    }

    @Override
    public byte[] getIv() {
        byte[] iv = delegate.getIv();
        checkLength(iv, keySize.nonceLength, "IV");
        return iv;
    }

    @Override
    public byte[] getKey() {
        byte[] key = delegate.getKey();
        checkLength(key, keySize.keyLength, "Key");
        return key;
    }
}
