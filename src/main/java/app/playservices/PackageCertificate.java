package app.playservices;

/**
 * The certificate a package is signed with, as read from its signature.
 */
final class PackageCertificate extends CertificateBytes {
    PackageCertificate(byte[] bytes) {
        super(bytes);
    }
}
