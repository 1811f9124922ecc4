/*
 * WebSocket client for the notification channel that opens over TLS and turns each server ping
 * into a webSocketEventPing notification. The constructor sets the Draft_6455 protocol and a
 * 10-second connect timeout, then swaps in a TLS socket; if that setup throws, the error is logged
 * and the client keeps its default socket. The superclass handles each ping first, and the
 * notification is dispatched later on the TaskExecutor. The class is abstract, so the
 * WebSocketClient callbacks it does not override are left to subclasses.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import tls.TlsSocketFactory;
import executor.TaskExecutor;

import java.net.URI;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

public abstract class NotificationWebSocket extends org.java_websocket.client.WebSocketClient {
    /**
     * Tag for log lines and getConnectionId; nextInt() can be negative and Java's % keeps the
     * sign, so values run from -99999 to 99999.
     */
    private final int connectionId = new Random(System.currentTimeMillis()).nextInt() % 100000;

    public NotificationWebSocket(final URI serverUri) {
        super(serverUri, new org.java_websocket.drafts.Draft_6455(), null, 10 * 1000);

        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            SdkConfig.getInstance().getMediaConfig();
            // Passing nulls makes the context use the platform's default key managers, trust
            // managers and random source.
            context.init(null, null, null);
            setSocket(new TlsSocketFactory(context.getSocketFactory()).createSocket());
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR, "ContentValues", "Secure WebSocket connection can not be established: " + e.getLocalizedMessage());
        }
    }

    private static final void notifyPing(NotificationWebSocket socket) {
        LogManager.log(LogLevel.TRACE, "NotificationEngine.WebSocket.NCWebSocket", "WebSocket(" + socket.connectionId + ") ping is received");
        JSONObject outerObj = new JSONObject();
        JSONObject innerObj = new JSONObject();
        try {
            innerObj.put("eventType", "webSocketEventPing");
            outerObj.put("notificationMessage", innerObj);

            // Each lookup can return null, and any null ends the method without dispatching.
            EventTopicRegistry eventTopicRegistry = EventTopicRegistry.holder.getInstance();
            if (eventTopicRegistry != null) {
                String topicName = eventTopicRegistry.getTopicName("webSocketEventPing");
                if (topicName != null) {
                    NotificationManager manager = NotificationManager.holder.getInstance();
                    if (manager != null) {
                        manager.dispatch(topicName, new NotificationData(outerObj));
                    }
                }
            }
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    public final int getConnectionId() {
        return this.connectionId;
    }

    @Override
    public void onWebsocketPing(org.java_websocket.WebSocket conn, org.java_websocket.framing.Framedata f) {
        super.onWebsocketPing(conn, f);
        // The dispatch runs on the executor, so the socket's callback thread does not wait on
        // subscribers.
        TaskExecutor.getInstance().execute(() -> notifyPing(this));
    }
}
