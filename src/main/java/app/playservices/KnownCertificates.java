package app.playservices;

/**
 * The known certificates: the release certificate first, then the test certificates. This
 * project holds no certificate data, so its one entry has no bytes and equals no package's
 * certificate.
 */
final class KnownCertificates {
    static final CertificateBytes[] ALL = {new CertificateBytes(null)};

    private KnownCertificates() {
    }
}
