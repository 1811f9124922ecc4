/*
 * Parses a call-end notification. The constructor reads the common header fields and builds caller
 * details from the nested "callNotificationParams" object when that key exists. It then wraps
 * "sessionParams" in a CallPayload; only sessionParams is exposed.
 */
package call.notification

import com.ixroto.mobile.api.utilities.LogManager
import notification.NotificationData
import sdk.call.LogLevel

internal class CallEndNotification (notificationData: NotificationData) {

    private var statusCode: Int? = 0
    private var eventType: String? = null
    private var eventId: String? = null
    private var notificationChannelId: String? = null
    /**
     * Stays null when the notification has no "callNotificationParams" key.
     */
    private var callParams: CallerInfo? = null
    var sessionParams: CallPayload? = null
    /**
     * Initializes a new instance of the CallEndNotification class.
     * @param notificationData Notification data in the form of a NotificationData instance.
     */
    init {
        LogManager.log(LogLevel.TRACE, "CallEndNotification", "initializing")
        statusCode = notificationData.getInt("statusCode")
        eventType = notificationData.getString("eventType")
        eventId = notificationData.getString("eventId")
        notificationChannelId = notificationData.getString("notificationChannelId")
        // The nested reads run only if the parent key is present; otherwise a warning is logged
        // and the caller details stay unset.
        if(notificationData.hasKey("callNotificationParams")) {
            val callerDisplayNumber: String? = notificationData.getNestedString("callNotificationParams", "callerDisplayNumber")
            val callerName: String? = notificationData.getNestedString("callNotificationParams", "callerName")
            val calleeDisplayNumber: String? = notificationData.getNestedString("callNotificationParams", "calleeDisplayNumber")
            // The fourth CallerInfo argument, which CallRingNotification fills with a remote name,
            // is left empty here.
            callParams = CallerInfo(callerDisplayNumber, callerName, calleeDisplayNumber, "")
        } else {
            LogManager.log(LogLevel.WARNING, "CallEndNotification", "call notifications data not found")
        }
        // The cast throws unless this value is a HashMap, so construction fails without session
        // parameters.
        val  sessionParamsData = notificationData.getValue("sessionParams") as HashMap<String?, Any?>
        sessionParams = CallPayload(sessionParamsData)

        LogManager.log(LogLevel.TRACE, "CallEndNotification", "initialized")
    }

    companion object
}
