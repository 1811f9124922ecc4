/*
 * Tests BackgroundWorker, which posts, updates and clears the connected-call notification from
 * WorkManager input data. The file also provides helpers that other tests import to run any worker
 * synchronously. runWorker installs an inline WorkManager, enqueues the work, idles the main
 * looper, asserts success and closes the work database. The tests then advance the main looper
 * clock to trigger the worker's delayed steps: an UpdateNotificationService start after one second
 * and notification removal after two.
 */
package com.pelvalix.voiceclient.kandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.jaldalia.voiceapp.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import app.call.CallState;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A WorkManager of this test's application that runs work on the calling thread (as work-testing, which is
   * not served, would): WorkManager's own singleton outlives the application of one test.
   */
  public static void useSyncWorkManager() {
    Application app = RuntimeEnvironment.getApplication();
    // Using Runnable::run for both executors makes enqueue run the worker on the test thread.
    Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
    // The delegate replaces the instance that WorkManager.getInstance returns for this test's
    // application.
    WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
  }

  /** Runs the worker through the WorkManager above. */
  public static void runWorker(Class<? extends ListenableWorker> worker, Data input) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // A fresh WorkManagerImpl is installed on every call, so each run is bound to the current
    // test's application.
    useSyncWorkManager();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
    WorkManager.getInstance(app).enqueue(request);
    ShadowLooper.idleMainLooper();
    // The work has already finished inline, so get() on the future returns at once; the state must
    // be read before the database is closed.
    assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
    WorkManagerImpl.getInstance(app).getWorkDatabase().close();
  }

  @Test
  public void postsOngoingAndEndedCallNotificationsAndClearsThem() throws Exception {
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    String connected = app.getString(R.string.intent_event_connected_call);

    // The work data is built by CallNotifications for a connected-call event for "Alice", with
    // "00:05" as the last field.
    runWorker(BackgroundWorker.class, CallNotifications.createCallWorkData(connected, "Ongoing call", "c1", "Alice", null, "00:05"));
    Notification ongoing = notifications.getNotification(R.integer.connectedCallId);
    assertEquals(app.getString(R.string.connected_notification_channel_id), ongoing.getChannelId());
    // Comparing with == requires FLAG_INSISTENT to be the only flag set on the posted
    // notification.
    assertEquals(Notification.FLAG_INSISTENT, ongoing.flags);
    assertEquals("Alice", shownTitle(ongoing));
    // One second later the worker has started UpdateNotificationService with the caller's display
    // name.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Intent update = shadowOf(app).getNextStartedService();
    assertEquals(UpdateNotificationService.class.getName(), update.getComponent().getClassName());
    assertEquals("Alice", update.getStringExtra("displayName"));

    // Empty input leads to the connected-call notification being gone once two more seconds pass.
    runWorker(BackgroundWorker.class, Data.EMPTY);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(notifications.getNotification(R.integer.connectedCallId));

    // An ENDED call state first re-posts the notification with the same title, then removes it two
    // seconds later.
    Data ended = CallNotifications.callWorkDataBuilder(connected, "Call ended", "c1", "Alice", null, null)
        .putString("callState", CallState.CallStatus.ENDED.name()).build();
    runWorker(BackgroundWorker.class, ended);
    assertEquals("Alice", shownTitle(notifications.getNotification(R.integer.connectedCallId)));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(notifications.getNotification(R.integer.connectedCallId));
  }

  @Test
  public void postsNothingWhileAppIsInBackground() throws Exception {
    // Marking the app's own process as cached importance puts it in the background, and the worker
    // must then post nothing.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    runWorker(BackgroundWorker.class, CallNotifications.createCallWorkData("connected_call", "Ongoing call", "c1", "Alice", null, null));
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.integer.connectedCallId));
  }

  /**
   * The custom content view is inflated into a FrameLayout parent so the displayed title text can
   * be read back.
   */
  private String shownTitle(Notification notification) {
    View view = notification.contentView.apply(app, new FrameLayout(app));
    return ((TextView) view.findViewById(R.id.content_title)).getText().toString();
  }
}
