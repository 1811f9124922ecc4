/*
 * Batches local ICE candidates for one session and sends them to the server in a single update
 * request. addCandidate pushes onto a stack and restarts a 100 ms timer on the handler. When the
 * timer fires with a session id set, every pending candidate is popped and sent through the call
 * adapter. A failed request raises an internal error notification and pushes the batch back; it
 * goes out when the timer next runs, restarted by addCandidate or by an internetConnectionEvent on
 * the subscribed registration topic. stop ends that subscription.
 */
package app.call;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import android.os.Handler;

import app.rest.RestResponse;
import app.rest.ResponseHandler;

import app.config.AnonymousModeHolder;
import app.util.ErrorJsonBuilder;

import com.ixroto.mobile.api.utilities.LogManager;

import notification.EventTopicRegistry;
import notification.MessageReceiver;
import notification.NotificationData;
import notification.NotificationManager;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.AuthMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import kotlin.jvm.internal.Intrinsics;

public final class IceCandidateSender {

    public static final Companion companion = new Companion();

    /**
     * Shared with CandidateUpdateCallback, which refills it on failure. It is used
     * last-in-first-out, so a batch comes out in reverse push order.
     */
    private final Stack<JSONObject> pendingCandidates;
    private final Handler handler;
    private final Runnable flushTask;
    private IceNotificationListener notifier;
    private String sessionId;

    public IceCandidateSender(String sessionId) {
        this.sessionId = sessionId;
        pendingCandidates = new Stack<JSONObject>();
        // A Handler built with no arguments binds to the Looper of the constructing thread, so
        // flushes run on that thread.
        handler = new Handler();
        flushTask = () -> IceCandidateSender.onFlushTimer(this);
        register();
    }

    public static final Stack getPendingCandidates(IceCandidateSender iceCandidateSender) {
        return iceCandidateSender.pendingCandidates;
    }

    private static final void onFlushTimer(IceCandidateSender sender) {
        Intrinsics.checkNotNullParameter(sender, "this$0");

        // With no session id yet, the timer does nothing and candidates stay pending until a flush
        // runs after setSessionId.
        if (sender.sessionId != null) {
            sender.sendCandidates();
        }
    }

    private final void sendCandidates() {
        LogManager.log(LogLevel.INFO, "ICESender", "sendICECandidateUpdateRequest sent.");
        ArrayList<JSONObject> popList = new ArrayList<JSONObject>();
        // Popping reverses the order: pushes of A, B, C yield the list [C, B, A].
        while (!pendingCandidates.empty()) {
            popList.add(pendingCandidates.pop());
        }
        if (!popList.isEmpty()) {
            LogManager.log(LogLevel.INFO, "ICESender", "Sending update ice candidate request to server");
            String serviceResponse = "callControlResponse";
            // The anonymous auth modes use the callMeResponse service name; every other mode keeps
            // callControlResponse.
            if (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS ||
                    AnonymousModeHolder.getInstance().getAuthMode()==AuthMode.TOKEN_BASED_ANONYMOUS){
                serviceResponse = "callMeResponse";

            }
            CandidateUpdateCallback updateCallback = new CandidateUpdateCallback(
                    serviceResponse ,popList, this);
            CallAdapter sdkAdapter = CallAdapterFactory.createAdapter();
            if (sdkAdapter != null) {
                sdkAdapter.updateIceCandidate(sessionId, popList, updateCallback);
            }
        }
    }

    private final void register() {
        // This guard keeps a repeated call from adding a second subscription while one is held.
        if (notifier == null) {
            notifier = new IceNotificationListener("registration");
            notifier.subscribe();
        }
    }

    private final void unregister() {
        MessageReceiver receiver = notifier;
        if (receiver != null) {
            receiver.unsubscribe();
        }
        notifier = null;
    }

    public final void addCandidate(JSONObject candidate) {
        pendingCandidates.push(candidate);
        scheduleFlush();
    }

    public final void stop() {
        unregister();
    }

    public final void scheduleFlush() {
        // Removing the pending task first turns this into a debounce. For example, candidates
        // added 30 ms apart all go out in one request, 100 ms after the last one.
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, 100L);
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Restarts the flush timer on internetConnectionEvent, so candidates restored after a failed
     * send are retried. Other event types are only logged.
     */
    private final class IceNotificationListener extends MessageReceiver {

        public IceNotificationListener(String topic) {
            super(topic);

        }
        @Override
        public void onNotification(NotificationData notificationData) {
            String eventType = notificationData != null ? notificationData.getString("eventType") : null;
            LogManager.log(LogLevel.INFO, "ICESender", "Notification Event Type is " + eventType);
            if (Intrinsics.areEqual("internetConnectionEvent", eventType)) {
                scheduleFlush();
            }
        }
    }

    public final class CandidateUpdateCallback extends ResponseHandler {

        final ArrayList<JSONObject> candidates;
        final IceCandidateSender sender;

        CandidateUpdateCallback(String serviceName, ArrayList<JSONObject> candidates, IceCandidateSender sender) {
            super(serviceName ,"UpdateIceCandidateResponse");
            this.candidates = candidates;
            this.sender = sender;
        }

        @Override
        public void onError(ErrorInfo error) {
            LogManager.log(LogLevel.ERROR, "ICESender",
                    "Could not send ICE Candidates successfully - Error desc" +
                            (error != null ? error.getMessage() : null) +
                            ", Code:" + (error != null ? error.getCode() : null));
            // A JSONException while building the error payload is only logged; the candidates are
            // restored below either way.
            try {
                NotificationManager notificationManager = NotificationManager.holder.getInstance();
                if (notificationManager != null) {
                    String topic = null;
                    EventTopicRegistry topicRegistry = EventTopicRegistry.holder.getInstance();
                    if (topicRegistry != null) {
                        topic = topicRegistry.getTopicName("internalError");
                    }
                    JSONObject data = ErrorJsonBuilder
                            .createInternalErrorJson("ICECandidateUpdateRequest", error);
                    notificationManager.dispatch(topic, new NotificationData(data));
                }
            } catch (JSONException e) {
                LogManager.log(LogLevel.ERROR, "ICESender",
                        "JSON creation failed for Internal Error, reason" +
                                e.getLocalizedMessage());
            }
            // Pushing [C, B, A] back leaves A on top, so the retry batch is [A, B, C]. Nothing
            // here reschedules the flush.
            for (JSONObject candidate : candidates) {
                IceCandidateSender.getPendingCandidates(sender).push(candidate);
            }
        }

        @Override
        public void onResponse(RestResponse response) {
            LogManager.log(LogLevel.INFO, "ICESender", "Ice candidates sent succesfully to server.");
            LogManager.log(LogLevel.TRACE, "ICESender", "Candidates:"+candidates);

        }
    }
}
