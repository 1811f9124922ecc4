package com.jaldalia.voiceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import android.bluetooth.BluetoothHeadset;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The program's start under Robolectric (README: mvn -q test -Dtest=AppHost): Android creates MainApplication,
 * then the launcher activity is launched plainly and from a notification action, then JavaScript calls the native
 * modules by name, and what happened is printed. The host plays the JavaScript side of React Native.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void run() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactInstanceManager js = app.getReactNativeHost().getReactInstanceManager();
    js.addJsListener(new ReactInstanceManager.JsListener() {
      @Override
      public void onHeadlessJsTask(HeadlessJsTaskConfig task) {
        System.out.println("JS headless task " + task.getTaskKey() + " " + task.getData());
      }

      @Override
      public void onEvent(String name, Object data) {
        System.out.println("JS event " + name + " " + data);
      }
    });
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

    ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
    for (NativeModule module : js.getNativeModules()) {
      System.out.println("native module " + module.getName());
    }
    Callback print = result -> System.out.println("  callback " + Arrays.toString(result));
    call(js, "DTMFPlayer", "play", "5");
    call(js, "DTMFPlayer", "play", "#");
    System.out.println("  tones played: " + ShadowToneGenerator.getPlayedTones());
    call(js, "RNLogger", "warn", "a line from JavaScript");
    System.out.println("  in files/log/app.log: " + new String(Files.readAllBytes(new File(app.getFilesDir(), "log/app.log").toPath())).contains("a line from JavaScript"));
    call(js, "GTAudioManager", "startVibrate");
    System.out.println("  vibrating: " + shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    call(js, "GTAudioManager", "stopVibrate");
    System.out.println("  vibrating: " + shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Collections.singletonList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
    call(js, "GTAudioManager", "hasConnectedBluetoothDevices", print);
    call(js, "GTAudioManager", "connectedBluetoothDevices", print);
    call(js, "GTAudioManager", "isBluetoothAudioConnected", print);
    call(js, "GTAudioManager", "registerBluetoothEvents");
    System.out.println("  headset connects, then its audio");
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
    ShadowLooper.idleMainLooper();
    call(js, "GTAudioManager", "unregisterBluetoothEvents");
    call(js, "OngoingCallWindow", "requestPermission", "Overlay", "Allow the call window", "OK", "Cancel");
    System.out.println("  permission dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowSettings.setCanDrawOverlays(true);
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    int before = windows.getViews().size();
    call(js, "OngoingCallWindow", "show", null, "Alice", "00:01");
    call(js, "OngoingCallWindow", "updateContent", null, "Alice", "00:02");
    TextView subtitle = windows.getViews().get(before).findViewById(R.id.content_subtitle);
    System.out.println("  call window shown: " + (windows.getViews().size() > before) + ", subtitle " + subtitle.getText());
    call(js, "OngoingCallWindow", "hide");
    System.out.println("  call window shown: " + (windows.getViews().size() > before));
    shown.pause().stop().destroy();
  }

  /** Calls a native module's method by module and method name, as JavaScript does through the bridge. */
  private static void call(ReactInstanceManager js, String module, String method, Object... args) throws Exception {
    NativeModule target = js.getNativeModule(module);
    for (Method candidate : target.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class) && candidate.getParameterCount() == args.length) {
        System.out.println("JS calls " + module + "." + method + (args.length == 0 || args[0] instanceof Callback ? "" : " " + Arrays.toString(args)));
        candidate.invoke(target, args);
        return;
      }
    }
    throw new NoSuchMethodException(module + "." + method);
  }
}
