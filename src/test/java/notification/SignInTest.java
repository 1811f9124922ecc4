/*
 * Exercises the calling library's registration, notification channel, push, REST and network
 * pieces directly, without the React module, against a CallServer on a free port. Each test works
 * through the ServiceProvider instance for the Robolectric application. The @Before step points
 * the SDK at the server, resets its maximum expiry, and installs a listener that appends every
 * registration state, connection state and error code to events in arrival order. Tests wait by
 * pumping the main looper through await, and many end with unregister so the server no longer
 * holds alice's subscription.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import app.errors.CodedException;
import app.rest.HeaderList;
import app.rest.RestClient;
import app.rest.RestGetRequest;
import calls.CallHarness;
import callserver.CallServer;
import executor.TaskExecutor;
import push.PushRegistrationCallback;
import push.PushService;
import push.PushUnsubscribeCallback;
import push.PushUpdateCallback;
import sdk.call.AppEventDispatcher;
import sdk.call.AppLifecycleEvent;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.LogListener;
import sdk.call.SdkConfig;

/** Sign-in side of the calling library through ServiceProvider, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared by all tests; it is started once before any test and stopped after the last.
     */
    private static CallServer server;
    /**
     * Filled by the registration listener. Tests check membership, so a value recorded by an
     * earlier step of the same test still counts.
     */
    private final List<Object> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CallServer();
        server.setPingInterval(0);
        server.addAccount("alice", "secret");
        // Port 0 lets the system pick a free port, which configure passes on through
        // server.getPort().
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void configure() throws Exception {
        CallHarness.pointSdkAt(server.getPort());
        // Resets the expiry to 3600 s for every test, because serverPingRenewsAfterHalfTheExpiry
        // lowers it to 4.
        server.setMaxExpires(3600);
        registration().setListener(new RegistrationListener() {
            @Override
            public void onRegistrationStateChanged(RegistrationState state) {
                events.add(state);
            }

            @Override
            public void onNotificationStateChanged(ConnectionState state) {
                events.add(state);
            }

            @Override
            public void onInternalError(ErrorInfo error) {
                events.add(error.getCode());
            }

            @Override
            public void onRegistrationError(ErrorInfo error) {
                events.add(error.getCode());
            }
        });
    }

    private static RegistrationService registration() {
        return ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getRegistrationService();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, so a condition that is already true
            // returns without pumping the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A callback that records "ok" or the error code. */
    private static final class Answer implements RegistrationCallback {
        /**
         * Null until one callback fires, and call() waits on that.
         */
        Object result;

        @Override
        public void onSuccess() {
            result = "ok";
        }

        @Override
        public void onFail(ErrorInfo error) {
            // A failure records the integer code, so tests compare the result with numbers such as
            // 4001.
            result = error.getCode();
        }
    }

    private static Object call(java.util.function.Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        // A request whose callback never fires fails the test after ten seconds.
        await(() -> answer.result != null);
        return answer.result;
    }

    private void register() throws InterruptedException {
        // A successful register callback is not enough; the test also waits for the notification
        // channel to report CONNECTED.
        assertEquals("ok", call(a -> registration().register(3600, a)));
        await(() -> events.contains(ConnectionState.CONNECTED));
    }

    private void unregister() throws InterruptedException {
        assertEquals("ok", call(a -> registration().unregister(a)));
        // Waits on the state itself rather than on events, which may already hold UNREGISTERED
        // from an earlier step.
        await(() -> registration().getRegistrationState() == RegistrationState.UNREGISTERED);
    }

    /** Keeps the notifications dispatched on a topic. */
    private static List<String> listen(String topic) {
        List<String> received = new CopyOnWriteArrayList<>();
        // Subscribes on the shared NotificationManager and keeps only each notification's
        // eventType, in arrival order.
        NotificationManager.getSharedInstance().subscribe(topic, data -> received.add(data.getString("eventType")));
        return received;
    }

    @Test
    public void registerConnectsAndServerNotificationsArrive() throws Exception {
        List<String> im = listen("spidr_im");
        register();
        assertEquals(RegistrationState.REGISTERED, registration().getRegistrationState());
        assertTrue(events.contains(RegistrationState.REGISTERED));
        assertTrue(server.subscriptions("alice").get(0).isConnected());

        // A notification the server sends over alice's channel must reach the subscriber of the
        // spidr_im topic.
        server.sendNotification("alice", new JSONObject().put("eventType", "IM"));
        await(() -> im.contains("IM"));

        unregister();
        assertTrue(events.contains(RegistrationState.UNREGISTERED));
        // Unregistering also removes the subscription from the server.
        assertTrue(server.subscriptions("alice").isEmpty());
    }

    @Test
    public void serverPingRenewsAfterHalfTheExpiry() throws Exception {
        // With a 4 s expiry, a ping about 1 s after registering causes no renewal. A ping about
        // 3.2 s after (1000 + 2200 ms) causes exactly one.
        server.setMaxExpires(4);
        register();
        CallServer.Subscription subscription = server.subscriptions("alice").get(0);
        server.ping("alice");
        Thread.sleep(1000);
        assertEquals(0, subscription.getRenewals());
        Thread.sleep(2200);
        server.ping("alice");
        await(() -> subscription.getRenewals() == 1);
        unregister();
    }

    @Test
    public void droppedSubscriberIsReportedAndUnregistered() throws Exception {
        register();
        server.drop("alice");
        // A server-side drop is reported as error code 4022 and then leaves the state
        // UNREGISTERED.
        await(() -> events.contains(4022));
        await(() -> registration().getRegistrationState() == RegistrationState.UNREGISTERED);
    }

    @Test
    public void serverErrorCodesReachOnFail() throws Exception {
        // A wrong password fails registration with 4001 and leaves the state UNREGISTERED.
        SdkConfig.getInstance().setPassword("wrong");
        assertEquals(4001, call(a -> registration().register(3600, a)));
        assertEquals(RegistrationState.UNREGISTERED, registration().getRegistrationState());

        SdkConfig.getInstance().setPassword("secret");
        // With an unknown token, unregister fails with 46.
        SdkConfig.getInstance().setToken("unknown");
        assertEquals(46, call(a -> registration().unregister(a)));
    }

    @Test
    public void pushSubscriptionAndInjectedPush() throws Exception {
        PushService push = ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getPushService();
        Object[] result = new Object[1];
        // The subscription id the callback returns must match the id the server stored.
        push.subscribe("com.jaldalia.voiceapp", "device-1", "realm", new PushRegistrationCallback() {
            @Override
            public void onSuccess(String subscriptionId) {
                result[0] = subscriptionId;
            }

            @Override
            public void onFail(ErrorInfo error) {
                result[0] = error.getCode();
            }
        });
        await(() -> result[0] != null);
        String id = (String) result[0];
        assertEquals(id, server.pushSubscriptions().get(0).getId());

        result[0] = null;
        // Updating with a new device token replaces the stored token on the server.
        push.updateSubscription("com.jaldalia.voiceapp", "device-2", id, new PushUpdateCallback() {
            @Override
            public void onUpdated() {
                result[0] = "updated";
            }

            @Override
            public void onFail(ErrorInfo error) {
                result[0] = error.getCode();
            }
        });
        await(() -> result[0] != null);
        assertEquals("updated", result[0]);
        assertEquals("device-2", server.pushSubscriptions().get(0).getDeviceToken());

        PushUnsubscribeCallback unsubscribe = new PushUnsubscribeCallback() {
            @Override
            public void onUnsubscribed() {
                result[0] = "unsubscribed";
            }

            @Override
            public void onFail(ErrorInfo error) {
                result[0] = error.getCode();
            }
        };
        result[0] = null;
        push.unsubscribe(id, unsubscribe);
        await(() -> result[0] != null);
        assertEquals("unsubscribed", result[0]);
        result[0] = null;
        // Unsubscribing the same id a second time fails with code 42.
        push.unsubscribe(id, unsubscribe);
        await(() -> result[0] != null);
        assertEquals(42, result[0]);

        List<String> im = listen("spidr_im");
        Map<String, String> payload = new HashMap<>();
        payload.put("notificationMessage", "{\"eventType\":\"IM\",\"eventId\":\"p1\"}");
        // injectPush delivers synchronously, so the topic list is checked with no wait.
        push.injectPush(payload);
        assertEquals(List.of("IM"), im);
        // An event of the push topic itself is not forwarded back to it (no endless recursion).
        push.injectPush(Map.of("notificationMessage", "{\"eventType\":\"spidrPushMessage\"}"));
        try {
            // An empty payload map throws CodedException with code 4006.
            push.injectPush(new HashMap<>());
            fail("no CodedException");
        } catch (CodedException expected) {
            assertEquals(4006, expected.getCode());
        }
    }

    @Test
    public void registerWhileRegisteredAndConnectedIsAnswered() throws Exception {
        register();
        // A second register while already registered and connected still answers its callback with
        // success.
        assertEquals("ok", call(a -> registration().register(3600, a)));
        unregister();
    }

    @Test
    public void registerWithNullCallbackLeavesOthersAnswered() throws Exception {
        SdkConfig.getInstance().setPassword("wrong");
        // A null callback must not stop the next request from being answered. Both requests use
        // the wrong password, so the second gets 4001.
        registration().register(3600, null);
        assertEquals(4001, call(a -> registration().register(3600, a)));
    }

    @Test
    public void stopThenStartKeepsTheChannelRunning() throws Exception {
        register();
        NotificationManager manager = NotificationManager.getSharedInstance();
        // stop and start each return true here, and a second later the server still sees alice
        // connected.
        assertTrue(manager.stop());
        assertTrue(manager.start());
        Thread.sleep(1000);
        assertTrue(server.subscriptions("alice").get(0).isConnected());
        // The stopped engine's close, reported later, leaves the registration connected.
        assertEquals("ok", call(a -> registration().register(3600, a)));
        unregister();
    }

    @Test
    public void startThenStopLeavesNoChannelOpen() throws Exception {
        register();
        NotificationManager manager = NotificationManager.getSharedInstance();
        manager.stop();
        // Waiting for the disconnect first means the start-then-stop pair below begins from a
        // closed channel.
        await(() -> !server.subscriptions("alice").get(0).isConnected());
        assertTrue(manager.start());
        // After start and stop in quick succession, no channel is open a second later.
        assertTrue(manager.stop());
        Thread.sleep(1000);
        assertFalse(server.subscriptions("alice").get(0).isConnected());
        unregister();
    }

    @Test
    public void repeatedDisconnectNoticesDoNotReconnectAfterDisconnect() throws Exception {
        // A notification channel of "none" makes the first connect end in FAILED, as the expected
        // states show.
        SdkConfig.getInstance().setNotificationChannel("none");
        List<NotificationState> states = new CopyOnWriteArrayList<>();
        NotificationComponent component = new NotificationComponent(new NotificationListener() {
            @Override
            public void onStateChanged(NotificationComponent sender, NotificationState state) {
                states.add(state);
            }

            @Override
            public void onMessage(String message) {
            }
        });
        component.connect();
        await(() -> !states.isEmpty());
        // Three DISCONNECTED notices in a row are fed straight into the component, with a null
        // sender.
        component.onStateChanged(null, NotificationState.DISCONNECTED);
        component.onStateChanged(null, NotificationState.DISCONNECTED);
        component.onStateChanged(null, NotificationState.DISCONNECTED);
        component.disconnect();
        Thread.sleep(2000);
        // After two seconds only one FAILED and one DISCONNECTED were reported, so the repeats
        // caused neither extra states nor a reconnect.
        assertEquals(List.of(NotificationState.FAILED, NotificationState.DISCONNECTED), states);
    }

    @Test
    public void responseCutShortIsAFailureNotABody() throws Exception {
        // Loads the server key pair from the PKCS12 file under target/tls so the listener can
        // speak TLS.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Listens on loopback only, with a backlog of one, since the test makes exactly one
        // request.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket tcp = listener.accept()) {
                    // The accepted TCP socket is wrapped in TLS in server mode.
                    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(tcp, null, tcp.getPort(), false);
                    socket.setUseClientMode(false);
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                        // the request head is read before the answer
                    }
                    // The head promises a 100-byte body but only a few bytes follow, so the client
                    // is left waiting for the rest.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"a\":".getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                    Thread.sleep(1000);
                    // A zero linger timeout makes the close at the end of the try send a reset
                    // instead of a normal close.
                    tcp.setSoLinger(true, 0); // the connection is reset while the body is read
                } catch (Exception e) {
                    // the test fails on what the client returns
                }
            }).start();
            try {
                // The GET goes out with an empty header list, and it must throw rather than return
                // the partial body.
                new RestClient().execute(new RestGetRequest(null, new HeaderList(), "https://localhost:" + listener.getLocalPort() + "/cut"));
                fail("no CodedException");
            } catch (CodedException expected) {
                // a failure, not the part of the body that came
            }
        }
    }

    @Test
    public void disposedWatcherUnregistersItsNetworkCallback() throws Exception {
        // The listener does nothing, because only the network callbacks the watcher registers
        // matter here. A new watcher adds exactly one.
        List<ConnectivityManager.NetworkCallback> added = callbacksOf(state -> { });
        assertEquals(1, added.size());
        watcher.dispose();
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        assertFalse(connectivity.getNetworkCallbacks().contains(added.get(0)));
    }

    @Test
    public void losingOneOfTwoNetworksKeepsReachable() throws Exception {
        List<ReachabilityState> states = new CopyOnWriteArrayList<>();
        List<ConnectivityManager.NetworkCallback> added = callbacksOf(states::add);
        // Asking for the current status reports Reachable once the executor has run the check.
        watcher.getCurrentStatus();
        drainExecutor();
        assertEquals(List.of(ReachabilityState.Reachable), states);
        // Another network (e.g. Wi-Fi beside the active mobile data) is lost.
        added.get(0).onLost(ShadowNetwork.newInstance(7));
        // After the other network is lost, no state beyond the first Reachable is reported.
        drainExecutor();
        watcher.dispose();
        assertEquals(List.of(ReachabilityState.Reachable), states);
    }

    /** Makes {@link #watcher} for the listener and returns the network callbacks it registered. */
    private static List<ConnectivityManager.NetworkCallback> callbacksOf(NetworkListener listener) {
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Callbacks present before the watcher is built are subtracted, leaving only the ones it
        // registered.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(connectivity.getNetworkCallbacks());
        watcher = new NetworkWatcher(listener);
        List<ConnectivityManager.NetworkCallback> added = new ArrayList<>(connectivity.getNetworkCallbacks());
        added.removeAll(before);
        return added;
    }

    /**
     * Static so callbacksOf can set it for the calling test; both tests that use it dispose it.
     */
    private static NetworkWatcher watcher;

    /** Waits until the tasks the executor holds, and those they queue, have run. */
    private static void drainExecutor() throws InterruptedException {
        // Each round posts a marker task and fails if it has not run within 10 s. The three rounds
        // give tasks queued by earlier tasks their turn.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            TaskExecutor.getInstance().execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void backgroundAndForegroundReachTheApplicationReceiver() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        SdkConfig.getInstance().setLogger(new LogListener() {
            @Override
            public void onLog(LogLevel level, String tag, String message) {
                if (tag.equals("Application_MessageReceiver")) {
                    // Keeps only the text after the first "| ", so "x | foreground !!!" becomes
                    // "foreground !!!".
                    logged.add(message.substring(message.indexOf("| ") + 2));
                }
            }

            @Override
            public void onLogError(LogLevel level, String tag, String message, Exception e) {
            }
        });
        ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getCallService();
        AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_BACKGROUND);
        AppEventDispatcher.dispatch(AppLifecycleEvent.EVENT_FOREGROUND);
        // Foreground is dispatched after background, so the background message is checked without
        // waiting again.
        await(() -> logged.contains("foreground !!!"));
        assertTrue(logged.contains("background !!!"));
        // The default logger is put back so later tests don't feed this list.
        SdkConfig.getInstance().setLogger(new core.DefaultLogListener());
    }
}
