package app.crypto.keychain;

/**
 * Supplies the key and the IVs. Every getIv call must return a fresh random IV, since reusing an
 * IV under the same key breaks GCM.
 */
public interface KeyProvider {
    byte[] getIv();

    byte[] getKey();
}
