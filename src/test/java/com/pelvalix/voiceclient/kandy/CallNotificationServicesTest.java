/*
 * Drives the call notification services directly. ForegroundNotification handles primary and
 * secondary incoming calls; RunInBackgroundService and OngoingCallService go foreground under
 * silentId; VibrationService is tied to its lifecycle. The missed-call builder in
 * CallNotifications is also checked. incomingCall builds the intent extras through
 * CallNotifications plus a secondary flag, and started creates a service and runs one start
 * command before returning its shadow.
 */
package com.pelvalix.voiceclient.kandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldalia.voiceapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationServicesTest {
  private final Context app = RuntimeEnvironment.getApplication();

  private Intent incomingCall(boolean secondary) {
    // The number "+15550100" becomes the notification title, and the name "Alice" becomes its text
    // in the secondary case.
    Bundle extras = CallNotifications.createCallExtras(app.getString(R.string.intent_event_incoming_call), "+15550100", "c1", "Alice", null, null);
    extras.putBoolean(app.getString(R.string.extra_is_secondary), secondary);
    return new Intent(app, ForegroundNotification.class).putExtras(extras);
  }

  private static <T extends android.app.Service> ShadowService started(Class<T> service, Intent intent) {
    // Creates the service, calls onStartCommand with flags 0 and startId 1, and shadows the
    // resulting instance.
    return shadowOf(Robolectric.buildService(service, intent).create().startCommand(0, 1).get());
  }

  @Test
  public void incomingCallGoesForegroundWithAnswerRejectAndFullScreen() {
    ShadowService service = started(ForegroundNotification.class, incomingCall(false));
    // A primary incoming call goes foreground under incomingCallId.
    assertEquals(R.integer.incomingCallId, service.getLastForegroundNotificationId());
    Notification notification = service.getLastForegroundNotification();
    assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
    assertEquals("+15550100", notification.extras.getString(Notification.EXTRA_TITLE));
    // The full-screen intent wraps an intent whose "action" extra is "none".
    assertEquals("none", shadowOf(notification.fullScreenIntent).getSavedIntent().getStringExtra("action"));

    // Inflating the expanded view makes the buttons' pending intents fire on click. Answer starts
    // an activity, reject starts KandyPushActionService, and each getNext call consumes one start.
    View big = notification.bigContentView.apply(app, new FrameLayout(app));
    big.findViewById(R.id.answer_call_button).performClick();
    assertEquals("answer", shadowOf((android.app.Application) app).getNextStartedActivity().getStringExtra("action"));
    big.findViewById(R.id.reject_call_button).performClick();
    Intent reject = shadowOf((android.app.Application) app).getNextStartedService();
    assertEquals(KandyPushActionService.class.getName(), reject.getComponent().getClassName());
    assertEquals("reject", reject.getStringExtra("action"));
  }

  @Test
  public void secondaryIncomingCallPostsSilentlyUnderItsOwnId() {
    ShadowService service = started(ForegroundNotification.class, incomingCall(true));
    // A foreground id of 0 means the service never went foreground. The secondary call is posted
    // through NotificationManager under its own id and has no full-screen intent.
    assertEquals(0, service.getLastForegroundNotificationId());
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.integer.secondaryIncomingCallId);
    assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
    assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNull(notification.fullScreenIntent);
  }

  @Test
  public void missedCallNotificationUsesMissedChannelAndCount() {
    // The count of 2 passed here must come out as notification.number.
    Bundle extras = CallNotifications.createMissedCallExtras(app.getString(R.string.intent_event_missed_call), "+15550100", "Alice", null, 2);
    Notification notification = CallNotifications.buildMissedCallNotification(app, extras);
    assertEquals(app.getString(R.string.missed_call_notification_channel_id), notification.getChannelId());
    assertEquals(R.drawable.ic_missed_call, notification.getSmallIcon().getResId());
    assertEquals(2, notification.number);
    assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void backgroundAndOngoingCallServicesGoForeground() {
    Bundle badge = new Bundle();
    badge.putInt("badgeNumber", 3);
    // The "badgeNumber" extra of 3 becomes the notification's number.
    ShadowService background = started(RunInBackgroundService.class, new Intent().putExtras(badge));
    assertEquals(R.integer.silentId, background.getLastForegroundNotificationId());
    Notification notification = background.getLastForegroundNotification();
    assertEquals(app.getString(R.string.silent_notification_channel_id), notification.getChannelId());
    assertEquals("Running in background", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, notification.number);

    // OngoingCallService reuses silentId, so it replaces the background notification rather than
    // adding one.
    ShadowService ongoing = started(OngoingCallService.class, new Intent());
    assertEquals(R.integer.silentId, ongoing.getLastForegroundNotificationId());
    assertEquals(R.drawable.ic_stat_notify_call, ongoing.getLastForegroundNotification().getSmallIcon().getResId());
  }

  @Test
  public void vibrationServiceVibratesUntilStopped() {
    // Vibration starts with the start command and must stop when the service is destroyed.
    ServiceController<VibrationService> controller = Robolectric.buildService(VibrationService.class).create().startCommand(0, 1);
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    assertTrue(shadowOf(vibrator).isVibrating());
    controller.destroy();
    assertFalse(shadowOf(vibrator).isVibrating());
  }
}
