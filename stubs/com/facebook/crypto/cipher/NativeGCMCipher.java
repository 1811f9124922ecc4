/* Stand-in for Conceal's NativeGCMCipher, whose JNI library loads only on Android devices:
 * AES-GCM in pure Java (javax AES for the block cipher and counter mode, GHASH here), byte for
 * byte the same as javax "AES/GCM/NoPadding", under Conceal's method names. */
package com.facebook.crypto.cipher;

import app.crypto.cipher.CipherException;
import app.crypto.exception.CryptoException;
import app.crypto.util.NativeLoader;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeGCMCipher {
    private final NativeLoader loader;
    private Cipher ctr;
    // E(K, J0), which masks the tag
    private byte[] tagMask;
    // hash key H and the running GHASH value X, each as two 64-bit halves
    private long h0, h1, x0, x1;
    // AAD or text bytes not yet hashed as a full block
    private final byte[] pending = new byte[16];
    private int pendingLen;
    private long aadLen, textLen;
    private boolean inText, encrypting;

    public NativeGCMCipher(NativeLoader loader) {
        this.loader = loader;
    }

    public void encryptInit(byte[] key, byte[] iv) throws CipherException, CryptoException {
        init(true, key, iv);
    }

    public void decryptInit(byte[] key, byte[] iv) throws CipherException, CryptoException {
        init(false, key, iv);
    }

    // A 16-byte key gives AES-128, a 32-byte key AES-256; the IV is 12 bytes.
    private void init(boolean enc, byte[] key, byte[] iv) throws CipherException, CryptoException {
        loader.load();
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, k);
            byte[] h = ecb.doFinal(new byte[16]);
            h0 = load64(h, 0);
            h1 = load64(h, 8);
            // J0 = IV || 00000001
            byte[] j0 = new byte[16];
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
            tagMask = ecb.doFinal(j0);
            // the body's key stream starts at J0 + 1
            j0[15] = 2;
            ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(j0));
        } catch (GeneralSecurityException ex) {
            throw new CipherException("init failed: " + ex);
        }
        encrypting = enc;
        x0 = x1 = 0;
        pendingLen = 0;
        aadLen = textLen = 0;
        inText = false;
    }

    // Successive calls add to one AAD, which is zero-padded only at its end.
    public void updateAad(byte[] aad, int len) throws CipherException {
        absorb(aad, 0, len);
        aadLen += len;
    }

    // Writes exactly len bytes to out; in and out may be the same array.
    public int update(byte[] in, int off, int len, byte[] out, int outOff) throws CipherException {
        if (!inText) {
            flushPending();
            inText = true;
        }
        if (!encrypting) {
            // the ciphertext is hashed before an in-place update overwrites it
            absorb(in, off, len);
        }
        int n;
        try {
            n = ctr.update(in, off, len, out, outOff);
        } catch (GeneralSecurityException ex) {
            throw new CipherException("update failed: " + ex);
        }
        if (encrypting) {
            absorb(out, outOff, n);
        }
        textLen += len;
        return n;
    }

    public void encryptFinal(byte[] tag, int len) throws CipherException {
        System.arraycopy(computeTag(), 0, tag, 0, len);
    }

    public void decryptFinal(byte[] tag, int len) throws CipherException {
        byte[] expected = Arrays.copyOf(computeTag(), len);
        if (!MessageDigest.isEqual(expected, Arrays.copyOf(tag, len))) {
            throw new CipherException("The message could not be decrypted successfully.");
        }
    }

    // Never throws: callers run it in finally blocks.
    public void destroy() {
        ctr = null;
        tagMask = null;
        h0 = h1 = x0 = x1 = 0;
    }

    // Output slack per update; counter mode has none beyond the input length.
    public int getCipherBlockSize() {
        return 1;
    }

    private byte[] computeTag() {
        flushPending();
        x0 ^= aadLen * 8;
        x1 ^= textLen * 8;
        gmul();
        byte[] s = new byte[16];
        store64(s, 0, x0);
        store64(s, 8, x1);
        for (int j = 0; j < 16; j++) {
            s[j] ^= tagMask[j];
        }
        return s;
    }

    private void absorb(byte[] b, int off, int len) {
        for (int j = 0; j < len; j++) {
            pending[pendingLen++] = b[off + j];
            if (pendingLen == 16) {
                flushPending();
            }
        }
    }

    // Hashes the pending bytes as one block, zero-padded.
    private void flushPending() {
        if (pendingLen == 0) {
            return;
        }
        Arrays.fill(pending, pendingLen, 16, (byte) 0);
        x0 ^= load64(pending, 0);
        x1 ^= load64(pending, 8);
        pendingLen = 0;
        gmul();
    }

    // X = X * H in GF(2^128)
    private void gmul() {
        long z0 = 0, z1 = 0, v0 = h0, v1 = h1;
        for (int j = 0; j < 128; j++) {
            long bit = j < 64 ? (x0 >>> (63 - j)) & 1 : (x1 >>> (127 - j)) & 1;
            if (bit != 0) {
                z0 ^= v0;
                z1 ^= v1;
            }
            boolean lsb = (v1 & 1) != 0;
            v1 = (v1 >>> 1) | (v0 << 63);
            v0 >>>= 1;
            if (lsb) {
                v0 ^= 0xE100000000000000L;
            }
        }
        x0 = z0;
        x1 = z1;
    }

    private static long load64(byte[] b, int o) {
        long r = 0;
        for (int j = 0; j < 8; j++) {
            r = (r << 8) | (b[o + j] & 0xFF);
        }
        return r;
    }

    private static void store64(byte[] b, int o, long v) {
        for (int j = 7; j >= 0; j--) {
            b[o + j] = (byte) v;
            v >>>= 8;
        }
    }
}
