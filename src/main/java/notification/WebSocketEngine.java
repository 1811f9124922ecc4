package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.net.URI;

import app.config.ClientInfo;
import executor.TaskExecutor;
import org.java_websocket.framing.CloseFrame;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

/**
 * Implementation of websocket interactions
 */
public final class WebSocketEngine extends ActionCallback {
    private final String tag = "NotificationEngine.WebSocket";
    private final NotificationListener listener;
    private NotificationWebSocket webSocket;

    public WebSocketEngine(NotificationListener listener) {
        super();
        this.listener = listener;
    }

    public static NotificationListener getListener(WebSocketEngine engine) {
        return engine.listener;
    }

    public static String getTag(WebSocketEngine engine) {
        return engine.tag;
    }

    /**
     * Opens a socket only if there is none or the current one is closed, so repeated connect
     * calls do not stack connections. A socket that is still open or connecting is kept and only
     * logged.
     */
    private static void openWebSocket(final WebSocketEngine engine) {
        if (engine.webSocket != null && (!engine.webSocket.isClosed())) {
            LogManager.log(LogLevel.WARNING, engine.tag, "Already has a websocket in state: " + (engine.webSocket != null ? engine.webSocket.getReadyState() : null));
            return;
        }

        engine.webSocket = engine.createWebSocket();
        if (engine.webSocket != null) {
            // Lost-connection timeout in seconds (Java-WebSocket), from SdkConfig's min retries.
            engine.webSocket.setConnectionLostTimeout(SdkConfig.getInstance().getMinRetries());
        }
        LogManager.log(LogLevel.TRACE, engine.tag, "Websocket(" + (engine.webSocket != null ? engine.webSocket.getConnectionId() : null) + ") is opening: " + (engine.webSocket != null ? engine.webSocket.getURI() : null));
        if (engine.webSocket != null) {
            engine.webSocket.connect();
        }
    }

    private NotificationWebSocket createWebSocket() {
        LogManager.log(LogLevel.INFO, this.tag, "Creating WebSocket");
        URI uri = URI.create(ClientInfo.getWebSocketUrl());
        return new EngineSocket(this, uri);
    }

    /**
     * Opening is posted to the TaskExecutor instead of running on the caller's thread.
     */
    @Override
    public void connect() {
        TaskExecutor.getInstance().execute(() -> openWebSocket(this));
    }

    /**
     * 1000 is the normal-closure code, which CloseTask reports as DISCONNECTED. The field is
     * cleared so the next connect builds a fresh socket. Closing is posted to the TaskExecutor
     * too, so it runs after an opening already queued and the field is used on that thread only.
     */
    @Override
    public void disconnect() {
        LogManager.log(LogLevel.INFO, this.tag, "Websocket is disconnecting");
        TaskExecutor.getInstance().execute(() -> {
            if (this.webSocket != null) {
                this.webSocket.close(CloseFrame.NORMAL, "WebSocket is locally closed");
            }
            this.webSocket = null;
        });
    }

    public boolean isAlive() {
        if (this.webSocket != null) {
            return this.webSocket.isOpen();
        }
        return false;
    }

    /**
     * Sends a text "ping" only while the socket is open. No reply is awaited here.
     */
    public void sendPing() {
        if (this.isAlive()) {
            LogManager.log(LogLevel.TRACE, this.tag, "Test ping sent for is alive check.");
            //just to test if socket is alive
            if (this.webSocket != null) {
                this.webSocket.send("ping");
            }
        }
    }
}
