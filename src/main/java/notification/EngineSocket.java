/*
 * Adapts Java-WebSocket callbacks to the engine's NotificationListener. Open and message events
 * are posted to TaskExecutor. A close is reported 100 ms later on a new Timer through CloseTask,
 * which calls back into handleClose. Errors are only logged.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.net.URI;
import java.util.Timer;

import executor.TaskExecutor;
import org.java_websocket.handshake.ServerHandshake;
import sdk.call.LogLevel;

public final class EngineSocket extends NotificationWebSocket {
    final WebSocketEngine engine;

    EngineSocket(WebSocketEngine engine, URI uri) {
        super(uri);
        this.engine = engine;
    }

    public static void handleClose(EngineSocket engineSocket, boolean failed) {
        engineSocket.notifyState(failed);
    }

    private void notifyState(boolean failed) {
        NotificationState state = NotificationState.DISCONNECTED;
        if (failed) {
            state = NotificationState.FAILED;
        }

        // The component argument is null here; NotificationComponent, which builds its engine with
        // itself as listener, ignores this argument and reads only the state.
        WebSocketEngine.getListener(this.engine).onStateChanged(null, state);
    }

    private static void deliverMessage(final WebSocketEngine engine, final String message) {
        WebSocketEngine.getListener(engine).onMessage(message);
    }

    private static void deliverOpened(final WebSocketEngine engine) {
        WebSocketEngine.getListener(engine).onStateChanged(null, NotificationState.CONNECTED);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogManager.log(LogLevel.INFO, WebSocketEngine.getTag(this.engine), "WebSocket(" + getConnectionId() + ") is closed with code " + code + " reason " + reason + " remote " + remote);
        // Each close creates its own Timer, so the report runs on that Timer's thread rather than
        // on the executor.
        new Timer().schedule(new CloseTask(this.engine, code, this), 100);
    }

    @Override
    public void onError(Exception e) {
        // No state is reported here; the listener learns of the connection state only through
        // onOpen and onClose.
        LogManager.log(LogLevel.ERROR, WebSocketEngine.getTag(this.engine), "WebSocket(" + getConnectionId() + ") connection error: " + e.getMessage());
    }

    @Override
    public void onMessage(String message) {
        TaskExecutor.getInstance().execute(() -> deliverMessage(this.engine, message));
    }

    @Override
    public void onOpen(final ServerHandshake serverHandshake) {
        TaskExecutor.getInstance().execute(() -> deliverOpened(this.engine));
    }
}
