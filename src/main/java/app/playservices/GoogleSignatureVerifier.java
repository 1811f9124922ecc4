package app.playservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.errorprone.annotations.RestrictedInheritance;

/**
 * Checks whether a package is signed with one of the known certificates.
 */
@RestrictedInheritance(
        allowedOnPath = ".*java.*/com/google/android/gms/common/testing/.*",
        explanation = "Sub classing of GMS Core's APIs are restricted to testing fakes.",
        link = "go/gmscore-restrictedinheritance")
public class GoogleSignatureVerifier {

    private final Context appContext;

    private static GoogleSignatureVerifier instance;

    /** Creates an instance of the GoogleSignatureVerifer using the provided context. */
    public GoogleSignatureVerifier(Context context) {
        // Keeps the application context so the instance never holds on to an activity.
        this.appContext = context.getApplicationContext();
    }

    /** Provides the singleton instance of the GoogleSignatureVerifier class. */
    public static GoogleSignatureVerifier getInstance(Context context) {
        Preconditions.checkNotNull(context);
        // One shared instance is created lazily under the class lock, and CertificateLookup.init
        // runs once, just before it. Later calls ignore their context.
        synchronized (GoogleSignatureVerifier.class) {
            if (instance == null) {
                CertificateLookup.init(context);
                instance = new GoogleSignatureVerifier(context);
            }
        }
        return instance;
    }

    /**
     * Returns {@code true} if the package has a single signature that matches the known
     * certificates. With {@code allowTestKeys} all known certificates are checked, otherwise only
     * the first one. For the Play Store and Play services packages {@code allowTestKeys} only
     * holds when they are installed as system apps.
     */
    public static final boolean isGooglePackage(PackageInfo packageInfo, boolean allowTestKeys) {
        CertificateBytes[] knownCerts;

        // For the Play Store and Play services packages, test keys are dropped unless the app is a
        // system or updated system app. A missing applicationInfo also drops them. Other packages
        // keep the caller's choice.
        if (allowTestKeys) {
            if ((packageInfo != null) && // Verify packageInfo
                    ("com.android.vending".equals(packageInfo.packageName)
                            || "com.google.android.gms".equals(packageInfo.packageName)
                    )) {
                if ((packageInfo.applicationInfo == null) ||
                        ((packageInfo.applicationInfo.flags
                                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0)) {
                    allowTestKeys = false;
                }
            }
        }

        // A null packageInfo or null signatures gives a plain false.
        if ((packageInfo == null) || (packageInfo.signatures == null)) {
            return false;
        }

        if (allowTestKeys) {
            knownCerts = KnownCertificates.ALL;
        } else {
            // Without test keys, only KnownCertificates.ALL[0] is checked.
            knownCerts = new CertificateBytes[1];
            knownCerts[0] = KnownCertificates.ALL[0];
        }
        return (matchAnyCertificate(packageInfo, knownCerts) != null);
    }

    /**
     * Returns the first matching {@code signer} from {@code knownCerts} given a {@code packageInfo}
     * or {@code null} if there's none that matches.
     */
    final static CertificateBytes matchAnyCertificate(PackageInfo packageInfo, CertificateBytes... knownCerts) {
        // packageInfo must not be null, because it is dereferenced here.
        if (packageInfo.signatures == null) {
            return null;
        }

        // Only packages with exactly one signature are checked
        if (packageInfo.signatures.length != 1) {
            Log.w("GoogleSignatureVerifier",
                    "Package has more than one signature.");
            return null;
        }

        PackageCertificate packageCert = new PackageCertificate(packageInfo.signatures[0].toByteArray());

        // The first match in array order wins.
        for (int n = 0; n < knownCerts.length; n++) {
            if (knownCerts[n].equals(packageCert)) {
                return knownCerts[n];
            }
        }
        return null;
    }
}
