package app.playservices;

/**
 * The known certificates: the release certificate first, then the test certificates. This
 * project holds no certificate data, so its one entry has no bytes and equals no package's
 * certificate.
 */
final class u_2 {
    static final r_2[] a = {new r_2(null)};

    private u_2() {
    }
}
