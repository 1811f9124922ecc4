package sdk.call;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.mobile.api.utilities.LogManager;

import executor.TaskExecutor;
import notification.EventTopicRegistry;
import notification.NotificationData;
import notification.NotificationManager;

public class AppEventDispatcher {

    /**
     * Static, so lifecycle events are passed without holding a dispatcher instance.
     * Background and foreground go to the SDK as enteredBackGround / comesForeGround on the
     * "application" topic; other events are not handed on.
     */
    public static void dispatch(AppLifecycleEvent event){
        final String eventType = event == AppLifecycleEvent.EVENT_BACKGROUND ? "enteredBackGround"
                : event == AppLifecycleEvent.EVENT_FOREGROUND ? "comesForeGround" : null;
        if (eventType == null) {
            return;
        }
        try {
            final NotificationData data = new NotificationData(new JSONObject().put("notificationMessage", new JSONObject().put("eventType", eventType)));
            TaskExecutor.getInstance().execute(() -> NotificationManager.getSharedInstance().dispatch(EventTopicRegistry.getSharedInstance().getTopicName(eventType), data));
        } catch (JSONException e) {
            LogManager.log(LogLevel.ERROR, "AppEventDispatcher", "Application event can not be dispatched: " + e.getLocalizedMessage());
        }
    }
}
