/*
 * Checks the OngoingCallWindow native module. Asking for the overlay permission shows a dialog
 * whose positive button opens the system overlay settings. Once overlays are allowed, the module
 * adds a window view, updates its title and subtitle in place, and removes it. A second test
 * repeats the request with the SDK level set to Android 6 and expects the dialog there too.
 */
package com.pelvalix.voiceclient.kandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.jaldalia.voiceapp.MainActivity;
import com.jaldalia.voiceapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OngoingCallWindowModuleTest {

  @Test
  public void asksForOverlayPermissionThenShowsUpdatesAndHidesWindow() {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The module is taken from the React instance by its JavaScript name.
    OngoingCallWindowModule window = (OngoingCallWindowModule) ((ReactApplication) app).getReactNativeHost()
        .getReactInstanceManager().getNativeModule("OngoingCallWindow");

    window.requestPermission(null, null, null, null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The settings screen is started through the main looper, so the looper is idled before
    // checking.
    ShadowLooper.idleMainLooper();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

    // Overlay permission is granted in the shadow before show, so the window can be added.
    ShadowSettings.setCanDrawOverlays(true);
    ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
    // Counting the views first lets the test find the added view by index and prove that hide
    // removed exactly that one.
    int before = windowManager.getViews().size();
    window.show(null, "Alice", "00:01");
    View shown = windowManager.getViews().get(before);
    assertEquals("Alice", ((TextView) shown.findViewById(R.id.content_title)).getText().toString());
    // updateContent changes the same view rather than adding another.
    window.updateContent(null, "Bob", "00:02");
    assertEquals("Bob", ((TextView) shown.findViewById(R.id.content_title)).getText().toString());
    assertEquals("00:02", ((TextView) shown.findViewById(R.id.content_subtitle)).getText().toString());
    window.hide();
    assertEquals(before, windowManager.getViews().size());
  }

  @Test
  public void asksForOverlayPermissionOnAndroid6() {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(MainActivity.class).setup();
    OngoingCallWindowModule window = (OngoingCallWindowModule) ((ReactApplication) app).getReactNativeHost()
        .getReactInstanceManager().getNativeModule("OngoingCallWindow");

    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static field that every later test sees, so it is restored in finally even if
    // the request throws.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
    try {
      window.requestPermission(null, null, null, null);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog != null && dialog.isShowing());
  }
}
