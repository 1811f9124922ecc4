/*
 * Encrypts and decrypts streams with a native GCM cipher, framing each ciphertext as a version
 * byte, a cipher ID byte and the nonce, followed by the body and a tag whose length is handed to
 * the wrapping stream classes. Encryption writes that header before returning the wrapping stream,
 * while decryption reads and checks it before wrapping. Both sides feed the same version, cipher
 * ID and caller AAD into the cipher, so a changed header byte or AAD makes authentication fail.
 * Key and nonce come from the key provider on each call.
 */
package app.crypto;

import app.crypto.cipher.CipherException;
import app.crypto.exception.CryptoException;
import app.crypto.keychain.KeyProvider;
import app.crypto.stream.DecryptingInputStream;
import app.crypto.stream.EncryptingOutputStream;
import app.crypto.util.Checks;
import app.crypto.util.NativeLoader;

import com.facebook.crypto.cipher.NativeGCMCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GcmCrypter implements StreamCipher {
    private final NativeLoader nativeLoader;
    private final KeyProvider keyProvider;
    private final CipherKeySize keySize;

    public GcmCrypter(
            NativeLoader nativeLoader,
            KeyProvider keyProvider,
            CipherKeySize keySize) {

        this.nativeLoader = nativeLoader;
        this.keyProvider = keyProvider;
        this.keySize = keySize;
    }

    /**
     * Decryption must feed the same three pieces in the same order (version, then cipher ID, then
     * caller AAD), or the tag will not verify.
     */
    private void feedAad(NativeGCMCipher cipher, byte version, byte cipherId,
                         byte[] aad) throws CipherException {
        byte[] versionBuf = new byte[]{version};
        byte[] cipherIdBuf = new byte[]{cipherId};
        cipher.updateAad(versionBuf, versionBuf.length);
        cipher.updateAad(cipherIdBuf, cipherIdBuf.length);
        cipher.updateAad(aad, aad.length);
    }

    @Override
    public OutputStream encryptStream(OutputStream ost, Header header,
                                      byte[] encryptBuffer)
            throws IOException, CryptoException {
        // Crypto Header is: <version, cipher_id, iv>
        // we choose version = 1
        final byte version = 1;

        ost.write(version);
        ost.write(keySize.cipherId);

        // A fresh IV is fetched for each stream, and it is written unencrypted right after the two
        // header bytes.
        byte[] iv = keyProvider.getIv();

        NativeGCMCipher cipher = new NativeGCMCipher(nativeLoader);
        cipher.encryptInit(keyProvider.getKey(), iv);

        // Write the IV after the version and cipher ID
        ost.write(iv);

        // Before any user-visible data is written out, update the cipher with
        // the version+cipher ID as well as caller-provided AAD
        byte[] aad = header.getAad();
        feedAad(cipher, version, keySize.cipherId, aad);

        return new EncryptingOutputStream(ost, cipher, encryptBuffer,
                keySize.tagLength);
    }

    @Override
    public InputStream decryptStream(InputStream ist, Header header)
            throws IOException, CryptoException {
        // read() returns -1 at end of input, which casts to byte -1, so an empty stream gives
        // version -1 and does not pass the version check.
        byte version = (byte) ist.read();
        byte cipherId = (byte) ist.read();

        Checks.require(version == 1, "Unexpected crypto version " + version);
        Checks.require(cipherId == keySize.cipherId, "Unexpected cipher ID " +
                cipherId);

        // Now, read the IV so we can initialize the cipher
        byte[] iv = new byte[keySize.nonceLength];
        // readFully keeps reading until all nonceLength bytes have arrived, unlike a bare read
        // that may return fewer, and a stream that ends too early raises EOFException.
        DataInputStream dataInputStream = new DataInputStream(ist);
        dataInputStream.readFully(iv);

        NativeGCMCipher cipher = new NativeGCMCipher(nativeLoader);
        cipher.decryptInit(keyProvider.getKey(), iv);
        // Feed the version, cipher ID and header to the cipher as AAD
        feedAad(cipher, version, cipherId, header.getAad());
        return new DecryptingInputStream(ist, cipher, keySize.tagLength);
    }

    @Override
    public int getOverhead() {
        // The overhead is two header bytes plus nonce plus tag, so for KEY_128 it is 2 + 12 + 16 =
        // 30 bytes.
        return 2 + keySize.nonceLength + keySize.tagLength;
    }
}
