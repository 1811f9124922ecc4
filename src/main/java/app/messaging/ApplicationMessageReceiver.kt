/*
 * Turns application lifecycle notifications into actions on the current call service. Each
 * notification's eventType string selects a branch: background and foreground events are relayed
 * to every call the service holds, and a notification-service-started event starts the service.
 * The service is fetched anew from CallServiceFactory on every notification, and any other
 * eventType is ignored without a log entry.
 */
package app.messaging

import app.call.AbstractCall
import app.call.CallServiceBase
import app.call.CallServiceFactory
import com.ixroto.mobile.api.utilities.LogManager
import notification.MessageReceiver
import notification.NotificationData
import sdk.call.LogLevel

/**
 *  Event received from applications are handled here.
 *
 */
class ApplicationMessageReceiver(topic: String?) : MessageReceiver(topic) {
    override fun onNotification(notification: NotificationData?) {
        // Read once per notification; when it is null, both loops below end at once and start is
        // never called.
        val callService = callManager
        LogManager.log(LogLevel.TRACE, "Application_MessageReceiver", "started handleNotification")
        val eventType: String? = notification?.getString("eventType")
        LogManager.log(LogLevel.INFO, "Application_MessageReceiver", "Application Message Event Type is $eventType")
        if ("enteredBackGround" == eventType) {
            LogManager.log(LogLevel.TRACE, "Application_MessageReceiver", "background !!!")
            // Each element of calls is cast to AbstractCall, so an element of another type would
            // throw ClassCastException and stop the loop partway.
            val iterator = callService?.calls?.iterator()
            while (iterator != null && iterator.hasNext()) {
                (iterator.next() as AbstractCall).onEnteredBackground()
            }
        } else if ("comesForeGround" == eventType) {
            LogManager.log(LogLevel.TRACE, "Application_MessageReceiver", "foreground !!!")
            val iterator = callService?.calls?.iterator()
            while (iterator != null && iterator.hasNext()) {
                (iterator.next() as AbstractCall).onEnteredForeground()
            }
        } else if ("notificationServiceStarted" == eventType) {
            LogManager.log(LogLevel.TRACE, "Application_MessageReceiver", "notification Android service started")
            callService?.start()
        }
    }

    /**
     *  Gets the callServiceBase.
     *
     *  @return the callServiceBase.
     */
    protected val callManager: CallServiceBase?
        protected get() = CallServiceFactory.createService()
}
