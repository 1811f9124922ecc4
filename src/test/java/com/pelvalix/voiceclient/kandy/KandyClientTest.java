/*
 * Drives the KandyClient native module through the same entry points JavaScript uses, recording
 * each React event and capturing each callback or promise answer for assertions. One CallServer,
 * started once for the class, plays the far side: it accepts the alice account, reports
 * subscriptions and push subscriptions, and places or receives calls on numbered lines. Most tests
 * sign in, act, wait for the matching event through event() (which removes it from the shared
 * list), and sign out. The @After step unregisters any leftover subscription and clears
 * KandyClient's static call and push queues, so no test sees another's state. Every wait pumps the
 * Robolectric main looper, because work the module posts there would otherwise never run.
 */
package com.pelvalix.voiceclient.kandy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jaldalia.voiceapp.MainActivity;
import com.jaldalia.voiceapp.R;
import com.pelvalix.voiceclient.fcm.KandyFirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import callserver.CallServer;
import callserver.Line;
import callserver.Session;

/** KandyClient as JavaScript calls it, against the replacement server on the port the app configures (443). */
@RunWith(RobolectricTestRunner.class)
public class KandyClientTest {
  private static CallServer server;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each entry is {event name, payload} as sent to JavaScript. The list is copy-on-write so
   * event() can iterate a snapshot while entries are removed or added.
   */
  private final List<Object[]> events = new CopyOnWriteArrayList<>();
  private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
  private KandyClient client;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new CallServer();
    server.setPingInterval(0);
    server.addAccount("alice", "secret");
    server.start(443);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void takeModule() {
    ReactInstanceManager js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    // The listener is added before the module is taken, so every event the module emits from here
    // on lands in events. Only onEvent records anything.
    js.addJsListener(new ReactInstanceManager.JsListener() {
      @Override
      public void onHeadlessJsTask(HeadlessJsTaskConfig task) {
      }

      @Override
      public void onEvent(String name, Object data) {
        events.add(new Object[] {name, data});
      }
    });
    // The module is fetched by its registered JavaScript name and cast, so renaming that name
    // breaks every test here.
    client = (KandyClient) js.getNativeModule("KandyClient");
  }

  @After
  public void signOutAndForgetCalls() throws Exception {
    // The unregister runs only when a test left alice subscribed. The wait keeps the next test
    // from seeing the old subscription.
    if (server.subscriptions("alice").size() > 0) {
      client.unregisterService();
      await(() -> server.subscriptions("alice").isEmpty());
    }
    // These collections are static, so without clearing them a call or payload from one test would
    // still be found by the next.
    KandyClient.incomingCalls.clear();
    KandyClient.outgoingCalls.clear();
    KandyClient.pushPayloads.clear();
  }

  /** What JavaScript receives from a callback or promise. */
  static final class Result implements Callback, Promise {
    /**
     * Volatile so a write from another thread is seen by the polling test thread. It stays null
     * until the first answer, then holds that answer's arguments, which is an empty array for a
     * bare success callback.
     */
    volatile Object[] args;

    @Override
    public void invoke(Object... args) {
      this.args = args;
    }

    @Override
    public void resolve(Object value) {
      // A promise resolution is stored as a one-element array, so answer() reads it the same way
      // as a callback's first argument.
      args = new Object[] {value};
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    await(condition, "");
  }

  static void await(BooleanSupplier condition, Object waitingFor) throws InterruptedException {
    // The ten-second deadline runs from the first check. The condition is rechecked about every 20
    // ms after the main looper is idled, so work the module posts there can finish.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // The failure message ends with waitingFor; from event() it reads, for example, "timed out
      // INCOMING_CALL null in [...]".
      assertTrue("timed out " + waitingFor, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /**
   * Returns the arguments of the first answer. A call that never answers fails the test after ten
   * seconds.
   */
  private static Object[] answer(Consumer<Result> call) throws InterruptedException {
    Result result = new Result();
    call.accept(result);
    await(() -> result.args != null);
    return result.args;
  }

  /** The payload of the next event with this name (and, if given, this "state"), waiting for it; consumed. */
  private Object event(String name, Integer state) throws InterruptedException {
    // A one-slot array lets the lambda, which can only capture effectively final locals, hand the
    // match back.
    Object[][] found = new Object[1][];
    await(() -> {
      for (Object[] e : events) {
        // When a state is given, the payload's "state" must equal it by Integer.equals, so a
        // number of another boxed type would not match.
        if (e[0].equals(name) && (state == null || state.equals(((ReadableMap) e[1]).toHashMap().get("state")))) {
          found[0] = e;
          // Iterating a copy-on-write list walks a snapshot, so removing the match inside the loop
          // is allowed. remove returns true, which ends the wait.
          return events.remove(e);
        }
      }
      return false;
    }, name + " " + state + " in " + events.stream().map(e -> e[0] + " " + e[1]).collect(Collectors.toList()));
    return found[0][1];
  }

  private static Object field(Object payload, String key) {
    return ((ReadableMap) payload).toHashMap().get(key);
  }

  /** The engine takes one operation at a time: a person's next action comes after the last one settled. */
  static void later() throws InterruptedException {
    // Waits half a second while still idling the looper, so posted work keeps running during the
    // pause.
    long end = System.currentTimeMillis() + 500;
    await(() -> System.currentTimeMillis() > end);
  }

  private static Object answerNow(Consumer<Result> call) {
    Result result = new Result();
    call.accept(result);
    // Reads the first argument at once without waiting. The call must therefore answer
    // synchronously and with at least one argument; otherwise args is null or empty and this
    // throws.
    return result.args[0];
  }

  private boolean muted(String id) {
    // Usable only for a tracked call, because for an unknown id isCallMuted answers with no
    // arguments, as checksAnswerAsCoded shows.
    return (Boolean) answerNow(r -> client.isCallMuted(id, r));
  }

  static ReadableMap config() {
    Map<String, Object> config = new HashMap<>();
    config.put("domain", "localhost");
    config.put("restServer", "localhost");
    config.put("wsServer", "localhost");
    // The push server URL names the same port the CallServer listens on.
    config.put("pushServer", "https://localhost:443");
    config.put("realm", "voiceapp");
    config.put("earlymedia", true);
    config.put("iceUrls", List.of("stun:localhost:3478"));
    return Arguments.makeNativeMap(config);
  }

  private void signIn() throws InterruptedException {
    client.updateConfig(config());
    // A successful authenticate answers its callback with no arguments. A refusal instead passes
    // an error map, as the first test checks.
    assertEquals(0, answer(r -> client.authenticate("secret", "alice", null, r)).length);
    // Sign-in counts as done only when the server holds exactly one subscription for alice and it
    // is connected, so a leftover second subscription fails the wait.
    await(() -> server.subscriptions("alice").size() == 1 && server.subscriptions("alice").get(0).isConnected());
  }

  private void signOut() throws InterruptedException {
    // With null no callback is answered, so completion is seen through the UNAUTHENTICATED event
    // and the server dropping the subscription.
    client.unauthenticate(null);
    event("UNAUTHENTICATED", null);
    await(() -> server.subscriptions("alice").isEmpty());
  }

  @Test
  public void signInQueriesAndSignOut() throws Exception {
    client.updateConfig(config());
    // A wrong password comes back as an error map in the first callback argument, with code 4001.
    Object[] refused = answer(r -> client.authenticate("wrong", "alice", null, r));
    assertEquals(4001, field(refused[0], "code"));
    assertFalse((Boolean) answer(r -> client.isAuthenticated(r))[0]);

    signIn();
    assertArrayEquals(new Object[] {"REGISTERED"}, answer(r -> client.getRegistrationState(r)));
    assertTrue((Boolean) answer(r -> client.isAuthenticated(r))[0]);
    // Right after the app's own sign-in the module reports no need to reconnect. After the server
    // drops the subscription below, it reports true.
    assertFalse((Boolean) answer(r -> client.shouldReconnect(r))[0]);

    // Dropping the subscription on the server side produces UNAUTHENTICATED without any call from
    // the app.
    server.drop("alice");
    event("UNAUTHENTICATED", null);
    assertTrue((Boolean) answer(r -> client.shouldReconnect(r))[0]);
    // With the subscription already gone, these two calls end in an ERROR event carrying errorCode
    // 46.
    client.backgroundUnregisterService();
    client.unregisterService();
    assertEquals(46, field(event("ERROR", null), "errorCode"));

    signIn();
    // Three sign-out paths follow: disconnectService, backgroundUnregisterService and
    // unauthenticate. Each must emit UNAUTHENTICATED and clear the server subscription, with a
    // fresh sign-in before each.
    client.disconnectService();
    event("UNAUTHENTICATED", null);
    await(() -> server.subscriptions("alice").isEmpty());
    signIn();
    client.backgroundUnregisterService();
    event("UNAUTHENTICATED", null);
    await(() -> server.subscriptions("alice").isEmpty());
    signIn();
    signOut();
    assertArrayEquals(new Object[] {"UNREGISTERED"}, answer(r -> client.getRegistrationState(r)));
  }

  @Test
  public void signOutAnswersItsCallback() throws Exception {
    signIn();
    // When given a callback, unauthenticate answers it with no arguments.
    assertEquals(0, answer(r -> client.unauthenticate(r)).length);
    await(() -> server.subscriptions("alice").isEmpty());
  }

  @Test
  public void pushSubscriptionFollowsTheFirebaseToken() throws Exception {
    signIn();
    client.registerVOIPPush();
    // The PUSH_SUBSCRIBED payload is the subscription id, which updateVOIPPush reuses below.
    String id = (String) event("PUSH_SUBSCRIBED", null);
    // The server must hold the current Firebase token and the configured realm for the first push
    // subscription.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    assertEquals(token, server.pushSubscriptions().get(0).getDeviceToken());
    assertEquals("voiceapp", server.pushSubscriptions().get(0).getRealm());

    // Invalidating the token first makes updateVOIPPush send a different one. The wait detects
    // this by comparing with the old token.
    client.invalidatePushToken();
    client.updateVOIPPush(id);
    await(() -> !token.equals(server.pushSubscriptions().get(0).getDeviceToken()));
    client.unsubscribePush();
    event("PUSH_UNSUBSCRIBED", null);
    assertTrue(server.pushSubscriptions().isEmpty());
    // A second unsubscribe, with nothing subscribed, still reports PUSH_UNSUBSCRIBED.
    client.unsubscribePush();
    event("PUSH_UNSUBSCRIBED", null);
    // An update for an id the server doesn't know emits PUSH_INVALIDATED. After that,
    // unsubscribing emits PUSH_UNSUBSCRIBED_FAILED.
    client.updateVOIPPush("unknown");
    event("PUSH_INVALIDATED", null);
    client.unsubscribePush();
    event("PUSH_UNSUBSCRIBED_FAILED", null);

    client.registerVOIPPush();
    event("PUSH_SUBSCRIBED", null);
    // Signing out also removes the push subscription and emits PUSH_UNSUBSCRIBED.
    signOut();
    event("PUSH_UNSUBSCRIBED", null);
    assertTrue(server.pushSubscriptions().isEmpty());
  }

  @Test
  public void pushPayloadsReachIncomingCalls() throws Exception {
    signIn();
    client.registerVOIPPush();
    event("PUSH_SUBSCRIBED", null);
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    // With alice's subscription dropped, the server can reach her only by push, so both calls
    // below produce pushes to the token.
    server.drop("alice");
    event("UNAUTHENTICATED", null);
    Session first = server.line("5551234").call("alice");
    Session second = server.line("5551235").call("alice");
    List<String> pushes = server.takePushes(token);
    assertEquals(2, pushes.size());

    // Firebase delivers the first; the service queues it and starts its worker
    BackgroundWorkerTest.useSyncWorkManager();
    // Each server push is JSON whose notificationMessage object is passed on as a string extra,
    // which is the shape the messaging service reads.
    Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("notificationMessage", new JSONObject(pushes.get(0)).getJSONObject("notificationMessage").toString());
    Robolectric.buildService(KandyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
    assertEquals(1, KandyClient.pushPayloads.size());
    // The payload waits in KandyClient.pushPayloads, and the push action service is started to
    // handle it.
    assertEquals(KandyPushActionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    signIn();
    // The queue is drained only after signing in again, and the queued push turns into an
    // INCOMING_CALL event.
    client.processPendingPushData();
    assertTrue(KandyClient.pushPayloads.isEmpty());
    Object incoming = event("INCOMING_CALL", null);
    client.rejectIncomingCall((String) field(incoming, "id"));
    // Rejecting must end the first call on the server side within five seconds.
    assertTrue(first.await(s -> "ENDED".equals(s.getState()), 5000));

    // The second push goes straight into the module, without passing through the messaging
    // service.
    client.injectPushData(Arguments.makeNativeMap(Map.of("notificationMessage",
        new JSONObject(pushes.get(1)).getJSONObject("notificationMessage").toString())));
    client.ignoreIncomingCall((String) field(event("INCOMING_CALL", null), "id"));
    // Ignoring ends the call locally, so the test hangs up the far session itself.
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_ENDED);
    second.hangUp();
    signOut();
  }

  @Test
  public void outgoingCallHoldMuteDtmfAndEnd() throws Exception {
    signIn();
    Line line = server.line("5551234");
    // Placing a call answers the callback with no arguments. The call itself shows up as an
    // OUTGOING_CALL event.
    assertEquals(0, answer(r -> client.makeOutgoingCall("5551234", r)).length);
    Object outgoing = event("OUTGOING_CALL", null);
    String id = (String) field(outgoing, "id");
    assertEquals(false, field(outgoing, "isIncoming"));
    Session far = line.awaitCall(5000);
    // the far end answers once the app knows the session (as a person would, later)
    await(() -> far.getId().equals(field(answerNow(r -> client.findCall(id, r)), "callId")));
    far.answer();
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_IN_CALL);
    Map<String, Object> found = ((ReadableMap) answer(r -> client.findCall(id, r))[0]).toHashMap();
    assertEquals(false, found.get("isIncoming"));
    assertEquals(KandyClient.CALL_STATE_IN_CALL, answer(r -> client.findCallState(id, r))[0]);
    // Only checks that some status code exists once the call is in progress.
    assertNotNull(answer(r -> client.findCallStatusCode(id, r))[0]);

    later();
    client.holdCall(id);
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_ON_HOLD);
    // Holding sets the far end's subscriber direction to sendonly.
    assertEquals("sendonly", far.getSubscriberDirection());
    later();
    client.unHoldCall(id);
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_IN_CALL);
    client.setMuteCall(id, true);
    // The mute state is polled until it flips, so a change that lands later still passes.
    await(() -> muted(id));
    client.setMuteCall(id, false);
    await(() -> !muted(id));
    client.sendDTMF(id, "5#");
    // An empty tone string is sent too, and it must not add a tone line to the log.
    client.sendDTMF(id, "");
    String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/app.log").toPath()));
    // The log must show tone 5 inserted and contain no "Tone #" text, so of "5#" only the digit is
    // logged that way.
    assertTrue(log.contains("Tone 5 is successfully inserted") && !log.contains("Tone #"));

    assertEquals(true, answer(r -> client.hasCalls(r))[0]);
    later();
    client.endCall(id);
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_ENDED);
    assertTrue(far.await(s -> "ENDED".equals(s.getState()), 5000));
    // hasCalls turns false once the ended call is gone.
    assertEquals(false, answer(r -> client.hasCalls(r))[0]);
    signOut();
  }

  @Test
  public void incomingCallAcceptedThenHungUpByTheFarEnd() throws Exception {
    signIn();
    Session far = server.line("5551234").call("alice");
    Object incoming = event("INCOMING_CALL", null);
    String id = (String) field(incoming, "id");
    assertEquals(true, ((ReadableMap) answer(r -> client.findCall(id, r))[0]).toHashMap().get("isIncoming"));
    client.acceptIncomingCall(id);
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_IN_CALL);
    assertTrue(far.await(s -> "ANSWERED".equals(s.getState()), 5000));
    // Accepting the call stops VibrationService.
    assertEquals(VibrationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    far.hangUp();
    event("CALL_STATE_CHANGED", KandyClient.CALL_STATE_ENDED);
    assertEquals(false, answer(r -> client.hasCalls(r))[0]);
    signOut();
  }

  @Test
  public void checksAnswerAsCoded() throws Exception {
    // Without a sign-in, calls on unknown ids must still answer, and in exactly these shapes: no
    // arguments for makeOutgoingCall, findCall and isCallMuted, and 0 for the state and
    // status-code lookups. The remaining calls must simply not throw.
    assertEquals(0, answer(r -> client.makeOutgoingCall("5551234", r)).length);
    client.sendDTMF("none", "");
    assertEquals(0, answer(r -> client.findCall("none", r)).length);
    assertEquals(0, answer(r -> client.findCallState("none", r))[0]);
    assertEquals(0, answer(r -> client.findCallStatusCode("none", r))[0]);
    assertEquals(0, answer(r -> client.isCallMuted("none", r)).length);
    client.holdCall("none");
    client.unHoldCall("none");
    client.rejectIncomingCall("none");
    client.ignoreIncomingCall("none");
  }

  @Test
  public void untrackedCallIsNotEndedMutedOrSentDtmf() {
    // None of these three may throw for an id the module doesn't track.
    client.endCall("none");
    client.setMuteCall("none", true);
    client.sendDTMF("none", "5");
  }

  @Test
  public void notificationsShowAndClear() throws Exception {
    // The incoming notification uses the default channel and starts VibrationService.
    client.showIncomingCallNotification("c1", "5551234", "Bob", false, "Incoming call");
    Notification incoming = notifications.getNotification(R.integer.incomingCallId);
    assertEquals(app.getString(R.string.default_notification_channel_id), incoming.getChannelId());
    assertEquals(VibrationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // A second incoming call starts ForegroundNotification with the secondary flag set.
    client.showSecondaryIncomingCallNotification("c2", "Carol", "5551235", "Carol");
    Intent secondary = shadowOf(app).getNextStartedService();
    assertEquals(ForegroundNotification.class.getName(), secondary.getComponent().getClassName());
    assertTrue(secondary.getBooleanExtra(app.getString(R.string.extra_is_secondary), false));
    // The count passed in becomes the notification's number.
    client.showMissedCallNotification("c1", "Bob", "5551234", 2);
    assertEquals(2, notifications.getNotification(R.integer.missedCallsId).number);
    client.cancelMissedCallNotification();
    assertNull(notifications.getNotification(R.integer.missedCallsId));
    client.showRunningInBackgroundNotification(3);
    // The badge count travels to the started service as the badgeNumber extra.
    assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("badgeNumber", 0));
    client.showSilentNotification();
    // The silent notification reuses the incoming-call id on the silent channel, so
    // hideIncomingNotification clears it and leaves no notifications at all.
    assertEquals(app.getString(R.string.silent_notification_channel_id), notifications.getNotification(R.integer.incomingCallId).getChannelId());
    client.hideIncomingNotification();
    assertEquals(0, notifications.size());

    BackgroundWorkerTest.useSyncWorkManager();
    // Connected and ended notifications are posted through the main looper, which is why the
    // looper is idled after each.
    client.showConnectedCallNotification("c1", "Bob", "5551234", "Alice");
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.connected_notification_channel_id), notifications.getNotification(R.integer.connectedCallId).getChannelId());
    assertEquals(OngoingCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    client.hideConnectedCallNotification();
    // Two seconds of looper time let the hide take effect.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(notifications.getNotification(R.integer.connectedCallId));
    // The call-ended notification reuses the connected-call id, and it is gone again after two
    // seconds of looper time.
    client.showCallEndedNotification("c1", "Bob", "5551234", "Alice");
    ShadowLooper.idleMainLooper();
    assertNotNull(notifications.getNotification(R.integer.connectedCallId));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(notifications.getNotification(R.integer.connectedCallId));
  }

  @Test
  public void activityControlAndHostLifecycle() throws Exception {
    // Setting up MainActivity shows the splash dialog, which hideSplashScreen dismisses once the
    // looper runs.
    ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = shown.get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    client.hideSplashScreen();
    ShadowLooper.idleMainLooper();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    assertEquals(false, answer(r -> client.isKeyguardOn(r))[0]);
    // The shadow keyguard starts unlocked. Once it is locked, turnOffKeyguard answers true and
    // lets the activity show over the lock screen, and turnOnKeyguard takes that back.
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    assertEquals(true, answer(r -> client.isKeyguardOn(r))[0]);
    assertEquals(true, answer(r -> client.turnOffKeyguard(r))[0]);
    assertTrue(shadowOf(activity).getShowWhenLocked());
    client.turnOnKeyguard();
    assertFalse(shadowOf(activity).getShowWhenLocked());

    client.showSilentNotification();
    // Pausing and then resuming the activity removes the silent notification posted just before.
    shown.pause().resume();
    assertNull(notifications.getNotification(R.integer.incomingCallId));
    client.moveAppToBackground();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    client.destroyActivity();
    assertTrue(activity.isFinishing());
    // Destroying the activity stops RunInBackgroundService.
    shown.pause().stop().destroy();
    assertEquals(RunInBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
