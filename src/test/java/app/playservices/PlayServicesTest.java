/*
 * Exercises GoogleApiAvailabilityLight, FeatureVersion and GoogleSignatureVerifier under
 * Robolectric, where neither the Play Store nor Play services is installed. It checks the
 * availability answer, an error string, and the resolution intents for two error codes. It also
 * checks that a FeatureVersion survives a Parcel round trip, and that the signature check turns
 * down a system package whose only signature is empty.
 */
package app.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GoogleApiAvailabilityLight availability = new GoogleApiAvailabilityLight();

    @Test
    public void answersAsADeviceWithoutPlayServices() {
        // With neither the Play Store nor Play services installed, the answer is SERVICE_INVALID.
        assertEquals(ConnectionResult.SERVICE_INVALID, availability.isGooglePlayServicesAvailable(context));
        assertTrue(availability.isUserRecoverableError(ConnectionResult.SERVICE_MISSING));
        assertEquals("SERVICE_MISSING", availability.getErrorString(ConnectionResult.SERVICE_MISSING));

        // For a missing service, the intent targets the store app, and its data URI carries the
        // services package and a campaign made of the version code, the tag passed here ("call")
        // and the app's package.
        Intent intent = availability.getErrorResolutionIntent(context, ConnectionResult.SERVICE_MISSING, "call");
        assertEquals("com.android.vending", intent.getPackage());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(
                "market://details?id=com.google.android.gms&pcampaignid=gcore_"
                        + GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                        + "-call-com.jaldalia.voiceapp-"));
        // Code 3 with a null tag gets the application details settings action instead of a store
        // link.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                availability.getErrorResolutionIntent(context, 3, null).getAction());
    }

    @Test
    public void featureVersionSurvivesAParcel() {
        FeatureVersion feature = new FeatureVersion("calls", 5, -1);
        Parcel parcel = Parcel.obtain();
        // Rewinds the parcel so that CREATOR reads from the start what writeToParcel wrote.
        feature.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        FeatureVersion back = FeatureVersion.CREATOR.createFromParcel(parcel);
        assertEquals(feature, back);
        assertEquals("calls", back.getName());
        assertEquals(5, back.getVersion());
    }

    @Test
    public void signatureCheckRefusesPackages() {
        // Named and flagged like a system build of the services package, yet its one signature has
        // no bytes; both values of the boolean flag give false.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.signatures = new Signature[]{new Signature(new byte[0])};

        assertFalse(GoogleSignatureVerifier.isGooglePackage(info, true));
        assertFalse(GoogleSignatureVerifier.isGooglePackage(info, false));
    }
}
