/*
 * Maps notifications on the registration topic to actions on its RegistrationService. Channel
 * connect and disconnect events set the notification state; a connect, a ping or an
 * internetConnectionEvent triggers checkRegistration, which renews or drops an aging registration;
 * gone drops the registration; internalError passes its ErrorInfo on to the listener as a failure.
 * Any other event type is ignored.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

class RegistrationMessageReceiver extends MessageReceiver {
    private final String tag;

    public RegistrationMessageReceiver(RegistrationService registrationService) {
        super("registration", registrationService);
        this.tag = "RegistrationMessageReceiver";
    }

    @Override
    public void onNotification(NotificationData notificationData) {

        String eventType = notificationData.getString("eventType");

        LogManager.log(LogLevel.TRACE, tag, "Websocket message: " + eventType);

        RegistrationService registrationService = (RegistrationService) this.owner;

        if ("gone".equals(eventType)) {
            registrationService.unregisterClient();
        } else if ("webSocketEventConnected".equals(eventType)) {
            // The state is set before the check because setting CONNECTED also answers the waiting
            // registration callbacks with success.
            registrationService.setNotificationState(ConnectionState.CONNECTED);
            registrationService.checkRegistration();
        } else if ("webSocketEventDisConnected".equals(eventType)) {
            registrationService.setNotificationState(ConnectionState.DISCONNECTED);
        } else if ("webSocketEventPing".equals(eventType)) {
            registrationService.checkRegistration();
        } else if ("internetConnectionEvent".equals(eventType)) {
            registrationService.checkRegistration();
        } else if ("internalError".equals(eventType)) {
            // The value under internalErrorMobileError is expected to be an ErrorInfo; another
            // type would throw ClassCastException here.
            ErrorInfo errorInfo = (ErrorInfo) notificationData.getValue("internalErrorMobileError");
            registrationService.notifyRegistrationFailure(errorInfo);
        }
    }
}
