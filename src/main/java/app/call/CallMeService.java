/*
 * Runs the anonymous-call service on top of CallServiceBase. start acts at most once per instance
 * and schedules a registration message on the dispatcher. The end and terminate requests are also
 * posted to the dispatcher, and they report back through the listener set on the base class.
 * endCall always reports onEndFailed with code 4004, while terminateCall reports onEndSucceeded;
 * both pass the current active call.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import notification.EventTopicRegistry;
import notification.NotificationData;
import notification.NotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.errors.CodedException;

/**
 * Call service for anonymous calls. One shared instance is created lazily through
 * Companion.getOrCreateInstance().
 */
public final class CallMeService extends CallServiceBase {
    /**
     * Backing field for the shared service, read through getInstance and replaced through
     * setInstance.
     */
    private static CallMeService instance = null;
    public static final CallMeServiceCompanion Companion = new CallMeServiceCompanion(null);
 
    /**
     * Guards start, so a second call logs nothing and sends no second registration.
     */
    private boolean started;
    private AnonymousCall activeCall;

    private CallMeService() {

    }

    /**
     * Used by the companion, which cannot reach the private constructor; the marker argument is
     * ignored.
     */
    public CallMeService(DefaultConstructorMarker marker) {
        this();
    }

    @Override
    public void start() {
        if (!this.started) {
            LogManager.log(LogLevel.INFO, "CallMeService", "NotificationServiceBinder is started..");
            this.started = true;
            scheduleRegistration();
        }
    }

    @Override
    public void endCall() {
        // The error object is built on the calling thread, but the listener is told only when the
        // dispatcher runs the posted task.
        CodedException error = new CodedException(4004, "Unable to end call");
        getExecutor().post(() -> {
            reportEndCallFailure(this, error);
        });
       
    }

    @Override
    public void terminateCall() {
        getExecutor().post(() -> {
            reportEndCall(this);
        });
    }

    protected final AnonymousCall getActiveCall() {
        LogManager.log(LogLevel.INFO, "CallMeService", "Active Call returned for anonymous Call");
        return this.activeCall;
    }

    public static final CallMeService getInstance() {
        return instance;
    }

    public static final void setInstance(CallMeService instance) {
        CallMeService.instance = instance;
    }

    /**
     * Hands the registration message to the executor's post, so the caller does not build or
     * dispatch it.
     */
    public final void scheduleRegistration() {
        getExecutor().post(() -> {
            sendRegistration();
        });
    }

    private static final void reportEndCallFailure(CallMeService callMeService, CodedException error) {
        Intrinsics.checkNotNullParameter(callMeService, "this$0");
        Intrinsics.checkNotNullParameter(error, "$mobEx");
        // Reads the listener when the task runs, not when it was posted, so a listener set after
        // endCall still receives the failure; with no listener the event is dropped.
        CallListener callListener = callMeService.getListener();
        if (callListener != null) {
            callListener.onEndFailed(callMeService.getActiveCall(), new ErrorInfo(error));
        }
    }

    private static final void reportEndCall(CallMeService callMeService) {
        Intrinsics.checkNotNullParameter(callMeService, "this$0");
        CallListener callListener = callMeService.getListener();
        if (callListener != null) {
            callListener.onEndSucceeded(callMeService.getActiveCall());
        }
    }

    public static final class CallMeServiceCompanion {
    	
        private CallMeServiceCompanion() {
        }

        public CallMeServiceCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates and logs only while the holder is null; later calls return the stored instance,
         * and after setInstance(null) the next call creates a fresh one.
         */
        public final CallMeService getOrCreateInstance() {
            if (CallMeService.getInstance() == null) {
                CallMeService.setInstance(new CallMeService(null));
                LogManager.log(LogLevel.INFO, "CallMeService", "Call Service initialized");
            }
            return CallMeService.getInstance();
        }
    }

    /**
     * Sends {"notificationMessage":{"eventType":"registerAnonym"}}. If there is no
     * NotificationManager instance, nothing is sent. If there is no topic registry, the topic
     * passed is null.
     */
    private static final void sendRegistration() {
        JSONObject msgData = new JSONObject();
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("eventType", "registerAnonym");
            msgData.put("notificationMessage", eventData);
            NotificationManager notificationManager = NotificationManager.holder.getInstance();
            if (notificationManager != null) {
                EventTopicRegistry topicRegistry = EventTopicRegistry.holder.getInstance();
                // The topic name is looked up with the same event type string that is put in the
                // payload.
                notificationManager.dispatch(topicRegistry != null ? topicRegistry.getTopicName("registerAnonym") : null,
                        new NotificationData(msgData));
            }
        } catch (JSONException e) {
            // A JSON failure is printed and swallowed, so the caller of scheduleRegistration never
            // learns that the registration was not sent.
            e.printStackTrace();
        }
    }
}
