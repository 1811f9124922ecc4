/*
 * Runs FirebaseWorker synchronously with a JSON payload and follows it to a headless JS task. The
 * worker starts KandyPushActionService, the test drives that service, and the task the listener
 * records must carry the payload unchanged under "notificationMessage". runWorker is borrowed from
 * BackgroundWorkerTest, which installs a WorkManager that runs work on the calling thread.
 */
package com.pelvalix.voiceclient.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.Data;

import com.facebook.react.ReactApplication;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.pelvalix.voiceclient.kandy.KandyPushActionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelvalix.voiceclient.kandy.BackgroundWorkerTest.runWorker;

@RunWith(RobolectricTestRunner.class)
public class FirebaseWorkerTest {

  @Test
  public void startsPushHeadlessTaskWithPayload() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<HeadlessJsTaskConfig> tasks = new ArrayList<>();
    ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().addJsListener(tasks::add);

    runWorker(FirebaseWorker.class, new Data.Builder().putString("notificationMessage", "{\"call\":1}").build());
    // Reading the started service removes it from the shadow's queue.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(KandyPushActionService.class.getName(), started.getComponent().getClassName());
    // Starting the service is what produces the task; without this step the listener records
    // nothing.
    Robolectric.buildService(KandyPushActionService.class, started).create().startCommand(0, 1);

    assertEquals("KandyNotificationActionTask", tasks.get(0).getTaskKey());
    assertEquals("{\"call\":1}", tasks.get(0).getData().getString("notificationMessage"));
  }
}
