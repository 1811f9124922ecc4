package app.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.internal.common.zzd;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE =
            GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    GoogleApiAvailabilityLight() {
    }

    public Intent getErrorResolutionIntent(Context context, int i, String str) {
        // Codes 1 and 2 get an intent aimed at com.google.android.gms, 3 gets its app details
        // settings, and every other code gets null.
        if (i == 1 || i == 2) {
            if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
                return zzt.zza();
            }
            // The tag has the form gcore_<V>-<str>-<package>-<app versionCode>. Missing parts
            // leave empty segments, so a null context and str give "gcore_<V>---".
            StringBuilder sb = new StringBuilder();
            sb.append("gcore_");
            sb.append(GOOGLE_PLAY_SERVICES_VERSION_CODE);
            sb.append("-");
            if (!TextUtils.isEmpty(str)) {
                sb.append(str);
            }
            sb.append("-");
            if (context != null) {
                sb.append(context.getPackageName());
            }
            sb.append("-");
            if (context != null) {
                try {
                    // An unknown package leaves the last segment empty instead of failing.
                    sb.append(Wrappers.packageManager(context)
                            .getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException unused) {
                }
            }
            return zzt.zzb("com.google.android.gms", sb.toString());
        } else if (i != 3) {
            return null;
        } else {
            return zzt.zzc("com.google.android.gms");
        }
    }

    public PendingIntent getErrorPendingIntent(Context context, int i, int i2) {
        return getErrorPendingIntentWithAction(context, i, i2, null);
    }

    public PendingIntent getErrorPendingIntentWithAction(Context context, int i, int i2, String str) {
        Intent errorResolutionIntent = getErrorResolutionIntent(context, i, str);
        if (errorResolutionIntent == null) {
            return null;
        }
        // i2 is the request code passed to PendingIntent. Null is returned when no intent applies
        // to the code.
        return PendingIntent.getActivity(context, i2, errorResolutionIntent, zzd.zza | 134217728);
    }

    public String getErrorString(int i) {
        return GooglePlayServicesUtilLight.getErrorString(i);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return resolveErrorCode(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * When Play services may be updating, 18 replaces the resolved code.
     */
    public int resolveErrorCode(Context context, int i) {
        int c = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, i);
        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, c)) {
            return 18;
        }
        return c;
    }

    public boolean isPackageDisabled(Context context, String str) {
        return com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance()
                .isUninstalledAppPossiblyUpdating(context, str);
    }

    public boolean isUserRecoverableError(int i) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(i);
    }
}
