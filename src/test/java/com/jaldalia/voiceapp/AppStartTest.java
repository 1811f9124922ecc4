/*
 * Robolectric tests of app startup. They check that MainApplication.onCreate removes three older
 * notification channels, creates four configured ones and routes SLF4J logging to a file. A plain
 * MainActivity launch shows a dialog, while a launch or new intent carrying an "event" extra skips
 * it and passes each event through KandyPushActionService into a headless JS task. Receivers
 * registered through the application get the not-exported flag. The event test relies on
 * runStartedService to take each started service intent in turn and drive it.
 */
package com.jaldalia.voiceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.pelvalix.voiceclient.kandy.KandyPushActionService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void applicationCreatesChannelsAndWritesLog() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // The older channels are seeded before onCreate runs, so the later assertNull checks show that
    // onCreate deletes them rather than that they never existed.
    for (String legacy : new String[] {"channel_01", "channel_silent", "channel_connected"}) {
      nm.createNotificationChannel(new NotificationChannel(legacy, legacy, NotificationManager.IMPORTANCE_LOW));
    }
    app.onCreate();

    for (String legacy : new String[] {"channel_01", "channel_silent", "channel_connected"}) {
      assertNull(nm.getNotificationChannel(legacy));
    }
    // The incoming-call channel must ring with the default ringtone, vibrate and bypass Do Not
    // Disturb at high importance. The silent, connected and missed channels each differ in sound
    // or vibration.
    NotificationChannel incoming = nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, incoming.getImportance());
    assertEquals(Settings.System.DEFAULT_RINGTONE_URI, incoming.getSound());
    assertTrue(incoming.shouldVibrate());
    assertTrue(incoming.canBypassDnd());
    NotificationChannel silent = nm.getNotificationChannel(app.getString(R.string.silent_notification_channel_id));
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, silent.getImportance());
    assertNull(silent.getSound());
    NotificationChannel connected = nm.getNotificationChannel(app.getString(R.string.connected_notification_channel_id));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, connected.getImportance());
    assertFalse(connected.shouldVibrate());
    NotificationChannel missed = nm.getNotificationChannel(app.getString(R.string.missed_call_notification_channel_id));
    assertTrue(missed.shouldVibrate());
    assertNull(missed.getSound());

    // The message goes through the plain SLF4J API, so finding it in filesDir/log/app.log shows
    // that onCreate bound SLF4J to that file.
    LoggerFactory.getLogger("AppStartTest").info("written through the app's logging");
    File log = new File(app.getFilesDir(), "log/app.log");
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains("written through the app's logging"));
  }

  @Test
  public void plainLaunchShowsSplash() {
    // The launch intent has no "event" extra, so after create, start and resume the activity is
    // expected to be showing a dialog.
    Robolectric.buildActivity(MainActivity.class).setup();
    Dialog splash = ShadowDialog.getLatestDialog();
    assertNotNull(splash);
    assertTrue(splash.isShowing());
  }

  @Test
  public void eventLaunchAndNewIntentStartHeadlessTask() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    List<HeadlessJsTaskConfig> tasks = new ArrayList<>();
    ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().addJsListener(tasks::add);
    // With the keyguard locked, the activity must still be set to show when locked and to turn the
    // screen on.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

    Intent launch = new Intent(app, MainActivity.class).putExtra("event", "answer").putExtra("callId", "c1");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    // An event launch must show no dialog.
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(shadowOf(controller.get()).getShowWhenLocked());
    assertTrue(shadowOf(controller.get()).getTurnScreenOn());
    // The launch has only started KandyPushActionService; the task is recorded only once that
    // service runs.
    runStartedService(app);

    // A new intent to the running activity takes the same path as the launch and adds a second
    // task.
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("event", "reject").putExtra("callId", "c2"));
    runStartedService(app);

    // Order follows the starts: task 0 carries callId "c1" from the launch, and task 1 carries
    // event "reject" from the new intent.
    assertEquals(2, tasks.size());
    assertEquals("KandyNotificationActionTask", tasks.get(0).getTaskKey());
    assertEquals("c1", tasks.get(0).getData().getString("callId"));
    assertEquals("reject", tasks.get(1).getData().getString("event"));
  }

  @Test
  public void receiverRegisteredThroughTheAppIsNotExported() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    List<Intent> received = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    // No export flag is passed here; the application's registerReceiver is expected to add one.
    app.registerReceiver(receiver, new IntentFilter("com.jaldalia.voiceapp.TEST"));
    ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
        .filter(w -> w.broadcastReceiver == receiver).findFirst().get();
    // Both export bits are masked, so the result equals RECEIVER_NOT_EXPORTED only when that bit
    // is set and RECEIVER_EXPORTED is clear.
    assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));

    app.sendBroadcast(new Intent("com.jaldalia.voiceapp.TEST"));
    // Broadcasts are delivered on the main looper, so nothing is received until it is idled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());
  }

  /**
   * Each call consumes one started-service intent, checks that it targets KandyPushActionService,
   * then creates the service and runs onStartCommand with flags 0 and startId 1. Calls must match
   * service starts one for one.
   */
  private static void runStartedService(MainApplication app) {
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(KandyPushActionService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(KandyPushActionService.class, started).create().startCommand(0, 1);
  }
}
