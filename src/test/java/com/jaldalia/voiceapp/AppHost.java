package com.jaldalia.voiceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric (README: mvn -q test -Dtest=AppHost): Android creates MainApplication,
 * then the launcher activity is launched plainly and from a notification action, and what happened is printed.
 * The host plays the JavaScript side of React Native.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void run() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactInstanceManager js = app.getReactNativeHost().getReactInstanceManager();
    js.addJsListener(task -> System.out.println("JS headless task " + task.getTaskKey() + " " + task.getData()));
    System.out.println("native packages: " + js.getPackages().size());
    for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel " + channel.getId() + " importance " + channel.getImportance() + " sound " + channel.getSound());
    }

    ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
    Dialog splash = ShadowDialog.getLatestDialog();
    System.out.println("MainActivity launched, finishing: " + plain.get().isFinishing() + ", splash showing: " + (splash != null && splash.isShowing()));
    plain.pause().stop().destroy();

    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    Intent action = new Intent(app, MainActivity.class).putExtra("event", "answer").putExtra("action", "answer").putExtra("callId", "call-1");
    ActivityController<MainActivity> fromNotification = Robolectric.buildActivity(MainActivity.class, action).setup();
    System.out.println("MainActivity from a notification action, shown when locked: " + shadowOf(fromNotification.get()).getShowWhenLocked());
    Intent started;
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      System.out.println("service started: " + started.getComponent().getShortClassName());
      Robolectric.buildService(com.pelvalix.voiceclient.kandy.KandyPushActionService.class, started).create().startCommand(0, 1);
    }
    fromNotification.pause().stop().destroy();
    System.out.println("MainActivity destroyed");
  }
}
