/*
 * Shows a full-screen splash dialog and later dismisses it, keeping the one shown dialog in a
 * static weak reference. Both showing and dismissing run on the activity's UI thread. hide
 * dismisses the dialog and clears the reference; launchWithoutSplash only clears the reference.
 */
package splash;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * Shows a full-screen splash layout over an activity until {@link #hide(Activity)} is called.
 */
public class SplashLauncher {

    /**
     * Held weakly, so this static field alone does not keep the dialog, or the activity it was
     * built with, reachable.
     */
    private static WeakReference<Dialog> splashDialog;

    public static void launchWithSplash(final Activity activity, final int layoutRes) {
        activity.runOnUiThread(() -> {
            // A finishing activity gets no dialog, and the reference keeps whatever it held
            // before.
            if (activity.isFinishing()) {
                return;
            }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(layoutRes);
            dialog.setCancelable(false);
            dialog.show();
            splashDialog = new WeakReference<>(dialog);
        });
    }

    public static void launchWithoutSplash(Activity activity) {
        splashDialog = null;
    }

    public static void hide(Activity activity) {
        if (activity == null || splashDialog == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Dialog dialog = splashDialog == null ? null : splashDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was already gone or hidden, so a second hide returns at
            // the first check.
            splashDialog = null;
        });
    }
}
