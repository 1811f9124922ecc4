/*
 * Starts the app under Robolectric and plays the JavaScript side of React Native. It launches the
 * main activity, calls native modules by name through reflection, and prints what each step
 * changed on the shadowed system services. Afterwards, runScript starts the test call server and
 * runs a line-based script that mixes module calls, far-end actions, waits for JavaScript events
 * and push deliveries. The JS listener fills events and lastCallId, which the script's waits and
 * its $call argument read. answers collects every callback and promise handed out, so that "wait
 * answer" can check them all.
 */
package com.jaldalia.voiceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvalix.voiceclient.fcm.KandyFirebaseMessagingService;
import com.pelvalix.voiceclient.kandy.KandyClient;
import com.pelvalix.voiceclient.kandy.KandyPushActionService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import callserver.CallServer;
import callserver.Line;
import callserver.Session;

import org.json.JSONArray;
import org.json.JSONObject;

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
    // as Android starts the app's content providers: androidx.startup initialises WorkManager
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.jaldalia.voiceapp.androidx-startup");
    ReactInstanceManager js = app.getReactNativeHost().getReactInstanceManager();
    // Events and the last call id are written by this listener while the script's waits read them,
    // which is what the copy-on-write list and the volatile field allow across threads.
    js.addJsListener(new ReactInstanceManager.JsListener() {
      @Override
      public void onHeadlessJsTask(HeadlessJsTaskConfig task) {
        System.out.println("JS headless task " + task.getTaskKey() + " " + task.getData());
      }

      @Override
      public void onEvent(String name, Object data) {
        System.out.println("JS event " + name + " " + data);
        events.add(new Object[] {name, data});
        if (name.equals("OUTGOING_CALL") || name.equals("INCOMING_CALL")) {
          // Only call events carry the id that "$call" later stands for; any other event leaves
          // lastCallId unchanged.
          lastCallId = ((ReadableMap) data).getString("id");
        }
      }
    });
    System.out.println("native packages: " + js.getPackages().size());
    for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel " + channel.getId() + " importance " + channel.getImportance() + " sound " + channel.getSound());
    }

    ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
    // The latest dialog after setup is taken as the splash screen, and null counts as not showing.
    Dialog splash = ShadowDialog.getLatestDialog();
    System.out.println("MainActivity launched, finishing: " + plain.get().isFinishing() + ", splash showing: " + (splash != null && splash.isShowing()));
    plain.pause().stop().destroy();

    // The keyguard is locked first, so the launch below checks that an activity opened from a
    // notification action shows over the lock screen.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    Intent action = new Intent(app, MainActivity.class).putExtra("event", "answer").putExtra("action", "answer").putExtra("callId", "call-1");
    ActivityController<MainActivity> fromNotification = Robolectric.buildActivity(MainActivity.class, action).setup();
    System.out.println("MainActivity from a notification action, shown when locked: " + shadowOf(fromNotification.get()).getShowWhenLocked());
    Intent started;
    // getNextStartedService removes each intent it returns, so the loop drains the queue. Each
    // intent is run through the push-action service.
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
    // One Bluetooth SCO input device gives the three Bluetooth queries below a device to report.
    shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Collections.singletonList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
    call(js, "GTAudioManager", "hasConnectedBluetoothDevices", print);
    call(js, "GTAudioManager", "connectedBluetoothDevices", print);
    call(js, "GTAudioManager", "isBluetoothAudioConnected", print);
    call(js, "GTAudioManager", "registerBluetoothEvents");
    System.out.println("  headset connects, then its audio");
    // Two broadcasts follow, as a headset would send them. Idling the main looper lets the
    // registered receivers handle them before they are unregistered.
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
    ShadowLooper.idleMainLooper();
    call(js, "GTAudioManager", "unregisterBluetoothEvents");
    call(js, "OngoingCallWindow", "requestPermission", "Overlay", "Allow the call window", "OK", "Cancel");
    System.out.println("  permission dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowSettings.setCanDrawOverlays(true);
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    // The window count is taken before show, so the first view added after it is the call window.
    int before = windows.getViews().size();
    call(js, "OngoingCallWindow", "show", null, "Alice", "00:01");
    call(js, "OngoingCallWindow", "updateContent", null, "Alice", "00:02");
    // The subtitle read after updateContent should carry the second text, 00:02.
    TextView subtitle = windows.getViews().get(before).findViewById(R.id.content_subtitle);
    System.out.println("  call window shown: " + (windows.getViews().size() > before) + ", subtitle " + subtitle.getText());
    call(js, "OngoingCallWindow", "hide");
    // After hide, the count is back to what it was before show.
    System.out.println("  call window shown: " + (windows.getViews().size() > before));
    runScript(js);
    shown.pause().stop().destroy();
  }

  /**
   * Each JS event is stored as {name, data}. waitFor removes events as it scans them, so no event
   * satisfies two waits.
   */
  private final List<Object[]> events = new CopyOnWriteArrayList<>();
  /**
   * Far-end sessions are kept by line number. "far N call" and "far N await" store them, and the
   * later far actions of the same number use them.
   */
  private final Map<String, Session> farEnds = new HashMap<>();
  private volatile String lastCallId;
  /**
   * Every Answer handed to a module is kept here, so "wait answer" waits for all of them, not only
   * the last.
   */
  private final List<Answer> answers = new CopyOnWriteArrayList<>();

  /** A JavaScript callback or promise given to a module: prints what it receives. */
  private static final class Answer implements Callback, Promise {
    private final String kind;
    /**
     * Set on the first callback or resolve. The script thread reads it while a module may call
     * back on another thread.
     */
    volatile boolean answered;

    Answer(String kind) {
      this.kind = kind;
    }

    @Override
    public void invoke(Object... args) {
      System.out.println("  callback " + Arrays.toString(args));
      answered = true;
    }

    @Override
    public void resolve(Object value) {
      System.out.println("  promise " + value);
      answered = true;
    }

    @Override
    public String toString() {
      return kind;
    }
  }

  /**
   * Starts the replacement server (account alice/secret, far-end lines on demand) on the port the app
   * configures and runs the script named by -Dscript (default: the shipped start-script.txt), one step a line:
   * {@code Module.method args} (JSON values; "$cb" and "$promise" print what they receive, "$call" is the id of
   * the last call event), {@code far NUMBER await|ring|answer|hold|unhold|hangUp|call USER}, {@code wait EVENT
   * [key=value]}, {@code wait answer} (each callback and promise given so far has answered), {@code pause MS},
   * {@code drop USER} (the server drops the user's channel) and {@code firebase} (kept pushes delivered).
   */
  private void runScript(ReactInstanceManager js) throws Exception {
    String path = System.getProperty("script");
    // -Dscript names a file on disk; without it, or when it is empty, the script comes from the
    // test resources split on newlines.
    List<String> lines = path != null && !path.isEmpty() ? Files.readAllLines(Paths.get(path))
        : Arrays.asList(new String(AppHost.class.getResourceAsStream("/start-script.txt").readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    CallServer server = new CallServer();
    server.setPingInterval(0);
    server.addAccount("alice", "secret");
    // The server asks for port 443; the printed getPort() shows the port it serves on.
    server.start(443);
    System.out.println("replacement server on port " + server.getPort() + ", script " + (path != null ? path : "start-script.txt"));
    try {
      for (String line : lines) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        // The line is split once: the first word picks the step and the rest is its arguments.
        String[] words = line.split(" ", 2);
        if (words[0].equals("pause")) {
          // pause goes through await, so the main looper keeps running during the pause. A pause
          // longer than await's 10 s limit fails with a timeout.
          long end = System.currentTimeMillis() + Long.parseLong(words[1]);
          await(() -> System.currentTimeMillis() > end, line);
        } else if (line.equals("wait answer")) {
          await(() -> answers.stream().allMatch(a -> a.answered), line);
        } else if (words[0].equals("wait")) {
          waitFor(words[1].split(" "));
        } else if (words[0].equals("far")) {
          far(server, words[1].split(" "));
        } else if (words[0].equals("drop")) {
          System.out.println("server drops " + words[1] + "'s channel");
          server.drop(words[1]);
        } else if (words[0].equals("firebase")) {
          firebase(server);
        } else {
          String[] target = words[0].split("\\.");
          // The rest of the line is read as the body of a JSON array. For example, DTMFPlayer.play
          // "5" gives ["5"], and a bare method name gives an empty array.
          JSONArray args = new JSONArray("[" + (words.length > 1 ? words[1] : "") + "]");
          Object[] values = new Object[args.length()];
          for (int i = 0; i < values.length; i++) {
            values[i] = argument(args.get(i));
          }
          call(js, target[0], target[1], values);
          // Idling runs the main-thread work the call posted before the next step starts.
          ShadowLooper.idleMainLooper();
        }
      }
      System.out.println("script done");
    } finally {
      server.stop();
    }
  }

  @SuppressWarnings("unchecked")
  private Object argument(Object json) {
    // "$cb" and "$promise" become a new, registered Answer, and "$call" becomes the last call id,
    // which is null before any call event. JSON objects become native maps, JSONObject.NULL
    // becomes null, and anything else is passed on unchanged.
    if ("$cb".equals(json) || "$promise".equals(json)) {
      Answer answer = new Answer((String) json);
      answers.add(answer);
      return answer;
    } else if ("$call".equals(json)) {
      return lastCallId;
    } else if (json instanceof JSONObject) {
      return Arguments.makeNativeMap((Map<String, Object>) plain(json));
    }
    return json == JSONObject.NULL ? null : json;
  }

  /** A JSON value as the JavaScript object it stands for (maps, lists, plain values). */
  private static Object plain(Object json) {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      // keys() gives an Iterator, and the method reference wraps it as an Iterable so the for-each
      // loop can use it.
      for (String key : (Iterable<String>) ((JSONObject) json)::keys) {
        map.put(key, plain(((JSONObject) json).opt(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new java.util.ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(plain(((JSONArray) json).opt(i)));
      }
      return list;
    }
    return json;
  }

  /** Plays Firebase: what the server kept for the app's device token is delivered to its messaging service. */
  private void firebase(CallServer server) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Pushes kept under the app's Firebase token are delivered one by one, each as a
    // MESSAGING_EVENT intent whose extra holds its notificationMessage as a string.
    for (String kept : server.takePushes(FirebaseMessaging.getInstance().getToken().getResult())) {
      System.out.println("Firebase delivers " + kept);
      Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
          .putExtra("notificationMessage", new JSONObject(kept).getJSONObject("notificationMessage").toString());
      Robolectric.buildService(KandyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
    }
    System.out.println("  push payloads queued for the app: " + KandyClient.pushPayloads.size());
    Intent[] started = new Intent[1];
    // Each poll takes one started intent off the queue. Services started before the push-action
    // service are passed over, and the loop stops at the first one that is it.
    await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
        && started[0].getComponent().getClassName().equals(KandyPushActionService.class.getName()), "the push worker");
    System.out.println("  push worker started KandyPushActionService");
    Robolectric.buildService(KandyPushActionService.class, started[0]).create().startCommand(0, 1);
  }

  /** Waits for the next event of that name (and payload value), taking it and those before it. */
  private void waitFor(String[] what) throws InterruptedException {
    System.out.println("JS waits for " + String.join(" ", what));
    await(() -> {
      for (Object[] event : events) {
        events.remove(event);
        // The scan removes events, so every event up to the match is dropped too. For key=value,
        // the payload entry is compared through String.valueOf: a number 3 matches "3", and a
        // missing key matches "null".
        if (event[0].equals(what[0]) && (what.length < 2 || String.valueOf(((ReadableMap) event[1]).toHashMap().get(what[1].split("=")[0])).equals(what[1].split("=")[1]))) {
          return true;
        }
      }
      return false;
    }, String.join(" ", what));
  }

  private void far(CallServer server, String[] what) throws InterruptedException {
    System.out.println("far end " + String.join(" ", what));
    Line line = server.line(what[0]);
    if (what[1].equals("call")) {
      farEnds.put(what[0], line.call(what[2]));
      return;
    }
    if (what[1].equals("await")) {
      // The app's outgoing call should reach this line within the wait given; the session the line
      // gets is stored under the number.
      Session placed = line.awaitCall(10000);
      farEnds.put(what[0], placed);
      // the app knows the session once its id is on the call it tracks
      await(() -> KandyClient.outgoingCalls.stream().anyMatch(c -> placed.getId().equals(c.getCallId())), "the app to know the call");
      return;
    }
    // The remaining actions need a session stored for the same number by an earlier call or await
    // step; any other action name throws.
    Session session = farEnds.get(what[0]);
    switch (what[1]) {
      case "ring": session.ring(); break;
      case "answer": session.answer(); break;
      case "hold": session.hold(); break;
      case "unhold": session.unhold(); break;
      case "hangUp": session.hangUp(); break;
      default: throw new IllegalArgumentException(what[1]);
    }
  }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException {
    // The condition is polled every 20 ms for up to 10 s, with the main looper idled each round so
    // that work posted to it can make the condition true.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
  }

  /** Calls a native module's method by module and method name, as JavaScript does through the bridge. */
  private static void call(ReactInstanceManager js, String module, String method, Object... args) throws Exception {
    NativeModule target = js.getNativeModule(module);
    for (Method candidate : target.getClass().getMethods()) {
      // The first public @ReactMethod with that name and argument count is used, so two overloads
      // with the same count are not told apart.
      if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class) && candidate.getParameterCount() == args.length) {
        System.out.println("JS calls " + module + "." + method + (args.length == 0 || args[0] instanceof Callback ? "" : " " + Arrays.toString(args)));
        for (int i = 0; i < args.length; i++) {
          // JSON integers arrive as Integer and are turned into strings where the parameter is a
          // String. For example, DTMFPlayer.play 5 written without quotes still passes "5".
          if (args[i] instanceof Integer && candidate.getParameterTypes()[i] == String.class) {
            args[i] = String.valueOf(args[i]);
          }
        }
        candidate.invoke(target, args);
        return;
      }
    }
    // Reached only when no method matched on name, annotation and argument count.
    throw new NoSuchMethodException(module + "." + method);
  }
}
