/*
 * Parses a call-cancel notification. The constructor copies the status code, event type, event ID
 * and channel ID out of NotificationData and wraps the "sessionParams" map in a CallPayload, which
 * is the only value it exposes.
 */
package call.notification

import com.ixroto.mobile.api.utilities.LogManager
import notification.NotificationData
import sdk.call.LogLevel

internal class CallCancelNotification (notificationData: NotificationData) {

    private var statusCode: Int? = 0
    private var eventType: String? = null
    private var eventId: String? = null
    private var notificationChannelId: String? = null
    var sessionParams: CallPayload? = null

    init {
        LogManager.log(LogLevel.TRACE, "CallCancelNotification", "initializing")
        statusCode = notificationData.getInt("statusCode")
        eventType = notificationData.getString("eventType")
        eventId = notificationData.getString("eventId")
        notificationChannelId = notificationData.getString("notificationChannelId")
        // Unless the "sessionParams" value is a HashMap, this cast throws and the object is never
        // built.
        val sessionParamsData =
            notificationData.getValue("sessionParams") as HashMap<String?, Any?>
        sessionParams =
            CallPayload(
                sessionParamsData
            )
        LogManager.log(LogLevel.TRACE, "CallCancelNotification", "initialized")
    }

    companion object
}
