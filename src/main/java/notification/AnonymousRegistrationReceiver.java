/*
 * Turns requests for anonymous registration into calls on RegistrationService and reports each
 * result back as a new notification. A notification on the registration topic whose eventType is
 * registerAnonym starts a registration; unregisterAnonym starts an unregistration; any other event
 * type is ignored. Each result callback builds a message of the same shape it reads and dispatches
 * it through the shared NotificationManager, under the topic the registry gives for the result's
 * name.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

class AnonymousRegistrationReceiver extends MessageReceiver {
    private final String tag;

    public AnonymousRegistrationReceiver(RegistrationService registrationService) {
        super("registration", registrationService);
        this.tag = "AnonymousRegMessageReceiver";
    }

    @Override
    public void onNotification(NotificationData notificationData) {
        String event = notificationData.getString("eventType");

        // The constructor stores a RegistrationService as owner, so this cast holds for receivers
        // built here.
        RegistrationService registrationService = (RegistrationService) this.owner;

        LogManager.log(LogLevel.TRACE, tag, "Anonymous Registration message event " + event);

        if ("registerAnonym".equals(event)) {
            // 3600 is passed as the expiry in seconds, which is one hour.
            registrationService.register(3600, new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    publishEvent("registerSuccess");
                }

                @Override
                public void onFail(ErrorInfo errorInfo) {
                    publishEvent("registerFailure");
                }
            });
        } else if ("unregisterAnonym".equals(event)) {
            registrationService.unregister(new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    publishEvent("unregisterSuccess");
                }

                @Override
                public void onFail(ErrorInfo errorInfo) {
                    publishEvent("unregisterFailure");
                }
            });
        }
    }

    private void publishEvent(String eventName) {
        JSONObject json = new JSONObject();
        JSONObject notificationMessage = new JSONObject();

        try {
            // The event is nested as notificationMessage.eventType, the same shape
            // NotificationWebSocket.notifyPing builds.
            notificationMessage.put("eventType", eventName);
            json.put("notificationMessage", notificationMessage);
            NotificationData notificationData = new NotificationData(json);
            NotificationManager.getSharedInstance().dispatch(
                    EventTopicRegistry.getSharedInstance().getTopicName(eventName),
                    notificationData);
        } catch (JSONException jsonException) {
            // A JSON failure only prints the stack trace, and no result event is dispatched.
            jsonException.printStackTrace();
        }
    }
}
