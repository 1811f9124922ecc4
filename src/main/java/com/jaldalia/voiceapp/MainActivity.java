/*
 * Hosts the React Native UI and, when launched or re-launched with an intent carrying an "event"
 * string extra, skips the splash, lights the screen over the lock screen and hands the intent's
 * extras to KandyPushActionService. onCreate and onNewIntent follow the same path: hasEventExtra
 * decides, dismissKeyguard changes the window, then startPushService forwards the extras.
 * restoreKeyguard clears the show-when-locked and turn-screen-on settings again when the Home key
 * is pressed. onPause and onResume report background and foreground to AppEventDispatcher, so
 * other code can follow the app's visibility.
 */
package com.jaldalia.voiceapp;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.pelvalix.voiceclient.kandy.KandyPushActionService;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.ReactActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sdk.call.AppLifecycleEvent;
import sdk.call.AppEventDispatcher;

import splash.SplashLauncher;

public class MainActivity extends ReactActivity {

  private static Logger logger = LoggerFactory.getLogger(MainActivity.class);
  private static boolean enabled = true;

  /**
   * Wraps the extras in an explicit intent for the push service; every caller in this class only
   * calls it after hasEventExtra returned true, so the bundle is non-null here.
   */
  private void startPushService(Bundle extras) {
    Intent serviceIntent = new Intent(getApplicationContext(), KandyPushActionService.class);
    serviceIntent.putExtras(extras);
    startService(serviceIntent);
  }

  // Checks whether the intent carries an "event" extra
  private boolean hasEventExtra(Intent intent) {
    // Intents without extras give a null bundle, and a value stored under "event" that is not a
    // String also reads as null, so both cases return false.
    Bundle b = intent.getExtras();
    if (b != null && b.getString("event") != null) {
      Log.v("MainActivity", "IntentExtras:" + b.toString());
      return true;
    } else {
      Log.v("MainActivity", "IntentExtras:null");
      return false;
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "AxiomWebrtcClient";
  }

  /**
   * On API 27 and above the activity setters are used; older versions clear the matching window
   * flags instead, mirroring dismissKeyguard.
   */
  public void restoreKeyguard() {
    Log.v("MainActivity", "KeyguardOn");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    } else {
      Log.v("MainActivity", "MainActivityWindowRemoveFlags");
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    Context context = getApplicationContext();
    KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    mKeyguardManager.inKeyguardRestrictedInputMode();
  }

  /**
   * Returns whether the keyguard was locked before any change, or false when no KeyguardManager is
   * available; the callers in this class ignore the result.
   */
  public Boolean dismissKeyguard() {
    Log.v("MainActivity", "KeyguardOff");
    Boolean beforeKeyguardIsLocked = false;
    Context context = getApplicationContext();
    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

    if (km != null) {
      Log.v("MainActivity", "isLocked:" + km.isKeyguardLocked());
      beforeKeyguardIsLocked = km.isKeyguardLocked();
    }

    // Takes the wake lock first so the device is awake when the show-when-locked and
    // turn-screen-on settings take effect.
    HeadlessJsTaskService.acquireWakeLockNow(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      Log.v("MainActivity", "MainActivityWindowAddFlags");
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // API 26 takes the window-flag branch above and also reaches this unlock request, which asks
    // the system to show the unlock prompt over this activity.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O /* 26 */) {
      KeyguardManager km2 = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      if (km2 != null) {
        km2.requestDismissKeyguard(this, null);
      }
    }

    return beforeKeyguardIsLocked;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passes null rather than savedInstanceState, so the superclass never gets any saved state
    // bundle.
    super.onCreate(null);

    Intent intent = getIntent();
    // Event intents open the app directly without the splash layout.
    if (hasEventExtra(intent)) {
      SplashLauncher.launchWithoutSplash(this);
    } else {
      SplashLauncher.launchWithSplash(this, R.layout.splash_layout);
    }

    Log.d("MainActivity", "onCreate:");

    // The lock screen is handled before the service starts, so the activity can already be shown
    // when the service acts on the event.
    if (hasEventExtra(intent)) {
      dismissKeyguard();
      startPushService(getIntent().getExtras());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_HOME){
      Log.v("MainActivity", "HOMEKEY Pressed");
      restoreKeyguard();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d("MainActivity", "onNewIntentCallId:");
    // Uses the new intent parameter, since getIntent() still returns the original launch intent
    // unless setIntent is called.
    if (hasEventExtra(intent)) {
      Log.v("MainActivity", "onNewIntentExtras:" + intent.getExtras().toString());
      dismissKeyguard();
      startPushService(intent.getExtras());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d("MainActivity", "onPause:");
    AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_BACKGROUND);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("MainActivity", "onResume:");
    AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_FOREGROUND);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
}
