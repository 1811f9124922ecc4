package app.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.playservices.g_2;

import d8.i1_2;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = g_2.a;
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    GoogleApiAvailabilityLight() {
    }

    public Intent getErrorResolutionIntent(Context context, int i, String str) {
        // Codes 1 and 2 get an intent aimed at com.google.android.gms, 3 gets i1_2.c, and every
        // other code gets null.
        if (i == 1 || i == 2) {
            if (context != null && h8.f_2.c(context)) {
                return i1_2.a();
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
                    sb.append(j8.c_2.a(context).d(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException unused) {
                }
            }
            return i1_2.b("com.google.android.gms", sb.toString());
        } else if (i != 3) {
            return null;
        } else {
            return i1_2.c("com.google.android.gms");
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
        return PendingIntent.getActivity(context, i2, errorResolutionIntent, o8.d_2.a | 134217728);
    }

    public String getErrorString(int i) {
        return g_2.a(i);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return resolveErrorCode(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * When g_2.d holds for the resolved code, 18 replaces it.
     */
    public int resolveErrorCode(Context context, int i) {
        int c = g_2.c(context, i);
        if (g_2.d(context, c)) {
            return 18;
        }
        return c;
    }

    public boolean isPackageDisabled(Context context, String str) {
        return g_2.g(context, str);
    }

    public boolean isUserRecoverableError(int i) {
        return g_2.f(i);
    }
}
