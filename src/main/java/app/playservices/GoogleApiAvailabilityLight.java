/*
 * Maps Play services connection error codes to resolution intents and pending intents, and wraps
 * the library's availability and error-string helpers. getErrorPendingIntent and
 * getErrorPendingIntentWithAction go through getErrorResolutionIntent, which picks an intent by
 * code and builds a tracking tag. Availability checks use the library's own version code as the
 * minimum.
 */
package app.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.internal.common.zzd;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE =
            GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    /**
     * Package-private, so outside this package the class is reached only through code that already
     * holds an instance.
     */
    GoogleApiAvailabilityLight() {
    }

    public Intent getErrorResolutionIntent(Context context, int errorCode, String trackingSource) {
        // Codes 1 and 2 get an intent aimed at com.google.android.gms, 3 gets its app details
        // settings, and every other code gets null.
        if (errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // This check comes before the tag is built, so wearables without the Play Store return
            // zzt.zza() and skip the tag entirely.
            if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
                return zzt.zza();
            }
            // The tag has the form gcore_<V>-<trackingSource>-<package>-<app versionCode>. Missing
            // parts leave empty segments, so a null context and trackingSource give "gcore_<V>---".
            StringBuilder sb = new StringBuilder();
            sb.append("gcore_");
            sb.append(GOOGLE_PLAY_SERVICES_VERSION_CODE);
            sb.append("-");
            if (!TextUtils.isEmpty(trackingSource)) {
                sb.append(trackingSource);
            }
            sb.append("-");
            if (context != null) {
                sb.append(context.getPackageName());
            }
            sb.append("-");
            if (context != null) {
                // For example, trackingSource "x", package "com.ex" and versionCode 7 give
                // "gcore_<V>-x-com.ex-7".
                try {
                    // If the package is not found, the exception is ignored and the last segment
                    // stays empty.
                    sb.append(Wrappers.packageManager(context)
                            .getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException unused) {
                }
            }
            return zzt.zzb("com.google.android.gms", sb.toString());
        } else if (errorCode != ConnectionResult.SERVICE_DISABLED) {
            return null;
        } else {
            return zzt.zzc("com.google.android.gms");
        }
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        // Passing a null tracking source leaves the second segment of the tag empty.
        return getErrorPendingIntentWithAction(context, errorCode, requestCode, null);
    }

    public PendingIntent getErrorPendingIntentWithAction(Context context, int errorCode, int requestCode, String trackingSource) {
        // The intent is built exactly as getErrorResolutionIntent builds it. When one exists, it
        // is wrapped as an activity PendingIntent for requestCode; FLAG_UPDATE_CURRENT makes an
        // existing matching PendingIntent take this intent's extras.
        Intent errorResolutionIntent = getErrorResolutionIntent(context, errorCode, trackingSource);
        if (errorResolutionIntent == null) {
            return null;
        }
        // Null is returned when no intent applies to the code.
        return PendingIntent.getActivity(context, requestCode, errorResolutionIntent,
                zzd.zza | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getErrorString(int errorCode) {
        return GooglePlayServicesUtilLight.getErrorString(errorCode);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The minimum is the library's own version code, so a lower installed Play services
        // version counts as out of date.
        return resolveErrorCode(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * When Play services may be updating, SERVICE_UPDATING (18) replaces the resolved code.
     */
    public int resolveErrorCode(Context context, int minApkVersion) {
        int status = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, minApkVersion);
        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, status)) {
            return ConnectionResult.SERVICE_UPDATING;
        }
        return status;
    }

    public boolean isUninstalledAppPossiblyUpdating(Context context, String packageName) {
        // Delegates to the library's shared instance; this class adds nothing to the check.
        return com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance()
                .isUninstalledAppPossiblyUpdating(context, packageName);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }
}
