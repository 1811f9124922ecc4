package app.playservices;

/**
 * The certificate a package is signed with, as read from its signature.
 */
final class s_2 extends r_2 {
    s_2(byte[] bytes) {
        super(bytes);
    }
}
