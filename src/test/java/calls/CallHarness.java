package calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import app.call.CallState;
import callserver.CallServer;
import callserver.Line;
import callserver.Session;
import notification.RegistrationCallback;
import notification.RegistrationService;
import notification.RegistrationState;
import notification.ServiceProvider;
import sdk.call.ErrorInfo;
import sdk.call.SdkConfig;

/** Shared by the call tests: the replacement server, a registered user and a recording call listener. */
public abstract class CallHarness {
    protected static CallServer server;
    /** Each entry: {call id (UUID), event}; events read "name", "name code" or "callStatusChanged STATE code". */
    protected final List<String[]> events = new CopyOnWriteArrayList<>();
    protected volatile IncomingCall incoming;

    /** One server for all call tests: the SDK's singletons outlive a test class and keep its address. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new CallServer();
            server.setPingInterval(0);
            server.addAccount("alice", "secret");
            server.start(0);
        }
    }

    /** Points the SDK at the replacement server on this port, as alice. */
    public static void pointSdkAt(int port) throws Exception {
        SdkConfig config = SdkConfig.getInstance();
        config.setUsername("alice");
        config.setPassword("secret");
        config.setRestServerAddress("localhost");
        config.setRestServerPort(port);
        config.setWebSocketServerAddress("localhost");
        config.setWebSocketServerPort(port);
        config.setCallbackUrl(new URL("https://localhost:" + port));
    }

    @Before
    public void registerAndListen() throws Exception {
        pointSdkAt(server.getPort());
        String[] result = new String[1];
        registration().register(3600, new RegistrationCallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFail(ErrorInfo error) {
                result[0] = "" + error.getCode();
            }
        });
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        await(() -> server.subscriptions("alice").get(0).isConnected());
        calls().setApplicationListener((ApplicationCallListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApplicationCallListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    String event = method.getName();
                    for (Object arg : args) {
                        if (arg instanceof CallState) {
                            event += " " + ((CallState) arg).getState() + " " + ((CallState) arg).getCode();
                        } else if (arg instanceof ErrorInfo) {
                            event += " " + ((ErrorInfo) arg).getCode();
                        }
                    }
                    if (args[0] instanceof IncomingCall && event.equals("incomingCall")) {
                        incoming = (IncomingCall) args[0];
                    }
                    events.add(new String[] {((Call) args[0]).getId(), event});
                    return null;
                }));
    }

    @After
    public void unregister() throws Exception {
        registration().unregister(new RegistrationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(ErrorInfo error) {
            }
        });
        await(() -> registration().getRegistrationState() == RegistrationState.UNREGISTERED
                && server.subscriptions("alice").isEmpty());
    }

    /** Gives the SDK half a second to finish what it is doing (e.g. handle the reply to its answer). */
    protected static void settle() throws InterruptedException {
        long end = System.nanoTime() + 500_000_000L;
        await(() -> System.nanoTime() > end);
    }

    protected static RegistrationService registration() {
        return ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getRegistrationService();
    }

    protected static CallService calls() {
        return ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getCallService();
    }

    /** Runs the main looper, moving the clock on (delayed SDK work runs), until the condition holds (10 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The events of one call, in order. */
    protected List<String> events(Call call) {
        return events.stream().filter(e -> e[0].equals(call.getId())).map(e -> e[1]).collect(Collectors.toList());
    }

    /** Waits for an event of the call starting with the given text. */
    protected void expect(Call call, String event) throws InterruptedException {
        try {
            await(() -> events(call).stream().anyMatch(e -> e.startsWith(event)));
        } catch (AssertionError e) {
            throw new AssertionError("no " + event + " in " + events(call));
        }
    }

    /** The states the listener was told, in order. */
    protected List<String> states(Call call) {
        return events(call).stream().filter(e -> e.startsWith("callStatusChanged "))
                .map(e -> e.split(" ")[1]).collect(Collectors.toList());
    }

    /** Places a call through the call API (makeCall, onCreated, connect); returns once the server gave its id. */
    protected CallWrapperListener dial(String number, Session[] session) throws InterruptedException {
        CallWrapperListener[] created = new CallWrapperListener[1];
        calls().makeCall(number + "@localhost", new OutgoingCallListener() {
            @Override
            public void onCreated(CallWrapperListener call) {
                created[0] = call;
                call.connect();
            }

            @Override
            public void onFail(ErrorInfo error) {
            }
        });
        session[0] = server.line(number).awaitCall(10000);
        assertNotNull(session[0]);
        await(() -> created[0] != null);
        expect(created[0], "establishCallSucceeded");
        return created[0];
    }

    /** A call from the user to the number that the far end answered. */
    protected CallWrapperListener answered(String number, Session[] session) throws InterruptedException {
        CallWrapperListener call = dial(number, session);
        session[0].answer();
        expect(call, "callStatusChanged IN_CALL");
        settle(); // the answer handled and the first audit answered
        return call;
    }

    /** The far end calls the user; returns when the app was told. */
    protected IncomingCall ring(Line line, Session[] session) throws InterruptedException {
        incoming = null;
        session[0] = line.call("alice");
        await(() -> incoming != null);
        return incoming;
    }

    /** Sets a configuration value that no setter reaches (audit period, ICE mode); returns the old one. */
    protected static Object setConfig(String name, Object value) throws Exception {
        Field field = SdkConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(SdkConfig.getInstance());
        field.set(SdkConfig.getInstance(), value);
        return old;
    }
}
