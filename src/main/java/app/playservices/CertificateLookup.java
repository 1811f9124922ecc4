package app.playservices;

import android.content.Context;

/**
 * Prepares the certificate lookup. The known certificates are all held in
 * {@link KnownCertificates}, so there is nothing to look up through the context.
 */
final class CertificateLookup {
    private CertificateLookup() {
    }

    static void init(Context context) {
    }
}
