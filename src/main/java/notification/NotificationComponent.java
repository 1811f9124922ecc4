/*
 * Wraps a WebSocketEngine, which reports back to this component as its listener, and passes state
 * changes and messages on to its own listener on the TaskExecutor. Only real state transitions are
 * forwarded. A repeated DISCONNECTED while a reconnect timer is armed instead schedules another
 * connect one second later. connect arms that timer and disconnect clears it, so these retries run
 * only between those calls.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.Timer;
import java.util.TimerTask;

import executor.TaskExecutor;
import sdk.call.LogLevel;

/**
 * Drives the {@link notification.ActionCallback} and forwards its state changes and messages
 * to a {@link NotificationListener}.
 */
public final class NotificationComponent implements NotificationListener {
    private final String tag = "NotificationManager.NotificationComponent";
    private final NotificationListener listener;
    /**
     * Starts DISCONNECTED, so a failed first attempt that closes with 1000 or 1006 is a repeat and
     * is retried rather than forwarded.
     */
    private NotificationState state = NotificationState.DISCONNECTED;
    private final ActionCallback engine;
    private Timer reconnectTimer;

    public NotificationComponent(NotificationListener notificationListener) {
        this.listener = notificationListener;
        this.engine = new WebSocketEngine(this);
    }

    @Override
    public void onMessage(final String message) {
        TaskExecutor.getInstance().execute(() -> forwardMessage(this, message));
    }

    private static void forwardMessage(NotificationComponent component, String message) {
        if (component.listener != null) {
            component.listener.onMessage(message);
        }
    }

    private static void forwardState(NotificationComponent component, NotificationState newState) {
        LogManager.log(LogLevel.INFO, component.tag, "NotificationComponent new state " + newState);
        if (component.listener != null) {
            // Passes itself, which NotificationManager compares with its current component to drop
            // reports from a stopped one.
            component.listener.onStateChanged(component, newState);
        }
    }

    @Override
    public synchronized void onStateChanged(final NotificationComponent component, final NotificationState newState) {

        // Example: after connect(), a socket that closes with 1006 before opening reports
        // DISCONNECTED while state is already DISCONNECTED, so a connect is scheduled 1000 ms
        // later; this repeats until a different state arrives or disconnect() runs.
        if (state == newState) {
            if (state == NotificationState.DISCONNECTED) {
                if (reconnectTimer == null) {
                    return;
                }
                int delay = 1000;
                LogManager.log(LogLevel.INFO, this.tag, "Will reconnect after " + delay / 1000 + " sec");
                // The timer replaced here is cancelled, so disconnect() cancels the only pending
                // reconnect.
                this.reconnectTimer.cancel();
                this.reconnectTimer = new Timer();
                this.reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, delay);
            }
            return;
        }
        // Updated under the lock before the forward is queued, so a same-state report arriving
        // meanwhile is already treated as a repeat.
        state = newState;
        TaskExecutor.getInstance().execute(() -> forwardState(this, newState));
    }

    /**
     * Connects the notification WebSocket.
     */
    public synchronized void connect() {
        LogManager.log(LogLevel.TRACE, this.tag, "NotificationComponent is connecting");
        // Arms the reconnect path in onStateChanged, which checks only that this timer is
        // non-null. The previous timer is cancelled so its thread ends.
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
        this.reconnectTimer = new Timer();
        this.engine.connect();
    }

    /**
     * Disconnects the notification WebSocket.
     */
    public synchronized void disconnect() {
        LogManager.log(LogLevel.TRACE, this.tag, "NotificationComponent is disconnecting");
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
        // A null timer makes later repeated DISCONNECTED reports return without scheduling
        // anything.
        this.reconnectTimer = null;
        this.engine.disconnect();
    }

    /**
     * This method will send ping.
     */
    public void sendPing() {
        if (this.engine instanceof WebSocketEngine) {
            ((WebSocketEngine) this.engine).sendPing();
        }
    }
}
