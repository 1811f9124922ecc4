/*
 * Checks StreamingCrypter against the JDK's own AES/GCM for both key sizes, through both the
 * byte-array and the stream API. The sealed bytes hold the IV at offsets 2 to 13, followed by the
 * ciphertext and its tag. The second test covers refusals: a tampered byte, a different header, a
 * crypter built for the other key size, and a key of the wrong length.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.crypto.cipher.CipherException;
import app.crypto.keychain.KeyProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class StreamingCrypterTest {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Its id bytes 'i' and 'd' form the tail of the additional authenticated data rebuilt below.
     */
    private static final Header HEADER = new Header(new byte[]{'i', 'd'});

    @Test
    public void roundTripsBytesAndStreamsAsAesGcmForBothKeySizes() throws Exception {
        for (CipherKeySize size : CipherKeySize.values()) {
            byte[] key = random(size.keyLength);
            StreamingCrypter crypter = crypter(key, size);
            byte[] plain = random(1000);

            byte[] sealed = crypter.encrypt(plain, HEADER);
            // Rebuilds the expected output independently: a 128-bit tag, the IV read from the
            // sealed bytes, and AAD made of 1, the size's cipher id, then the header bytes.
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, sealed, 2, 12));
            gcm.updateAAD(new byte[]{1, size.cipherId, 'i', 'd'});
            // Everything from offset 14 on is ciphertext plus tag, so a 1000-byte input seals to
            // 14 + 1000 + 16 = 1030 bytes.
            assertArrayEquals(gcm.doFinal(plain), Arrays.copyOfRange(sealed, 14, sealed.length));
            assertArrayEquals(plain, crypter.decrypt(sealed, HEADER));

            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            OutputStream out = crypter.encryptStream(sink, HEADER, null);
            // Two writes split at 300 cross a call boundary; the sink is read only after close,
            // once the stream has been finished.
            out.write(plain, 0, 300);
            out.write(plain, 300, 700);
            out.close();
            InputStream in = crypter.decryptStream(new ByteArrayInputStream(sink.toByteArray()), HEADER);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            // 77 does not divide 1000, so the last read is short: 1000 = 12 * 77 + 76.
            byte[] buffer = new byte[77];
            for (int n; (n = in.read(buffer)) != -1; ) {
                back.write(buffer, 0, n);
            }
            in.close();
            assertArrayEquals(plain, back.toByteArray());
        }
    }

    @Test
    public void refusesAFlippedByteAWrongHeaderAndAWrongKeySize() throws Exception {
        StreamingCrypter crypter = crypter(random(32), CipherKeySize.KEY_256);
        byte[] sealed = crypter.encrypt(random(100), HEADER);

        // Offset 50 lies inside the ciphertext (14 to 113), so the tag check fails; the second
        // flip restores the bytes for the next checks.
        sealed[50] ^= 1;
        assertThrows(CipherException.class, () -> crypter.decrypt(sealed, HEADER));
        sealed[50] ^= 1;
        // The bytes are intact, but a different header changes the AAD, so authentication fails.
        assertThrows(CipherException.class, () -> crypter.decrypt(sealed, new Header(new byte[]{'x'})));
        // A KEY_128 crypter refuses data sealed under KEY_256 with an IOException that names the
        // id 2 it found.
        IOException wrongId = assertThrows(IOException.class,
                () -> crypter(random(16), CipherKeySize.KEY_128).decrypt(sealed, HEADER));
        assertEquals("Unexpected cipher ID 2", wrongId.getMessage());
        // On encrypt, the key length is checked against the size, so a 16-byte key for KEY_256
        // throws.
        IllegalStateException wrongKey = assertThrows(IllegalStateException.class,
                () -> crypter(random(16), CipherKeySize.KEY_256).encrypt(new byte[1], HEADER));
        assertEquals("Key should be 32 bytes long but is 16", wrongKey.getMessage());
    }

    private static StreamingCrypter crypter(byte[] key, CipherKeySize size) {
        // Each getIv call returns 12 fresh random bytes; getKey returns the given key as is.
        KeyProvider keys = new KeyProvider() {
            @Override
            public byte[] getIv() {
                return random(12);
            }

            @Override
            public byte[] getKey() {
                return key;
            }
        };
        return new StreamingCrypter(keys, () -> { }, size);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
