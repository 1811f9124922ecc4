/*
 * Parses a call-status notification. The header fields are copied from NotificationData, a null
 * status code becomes 0, and the "sessionParams" value becomes the public CallPayload. The cast
 * requires that value to be a HashMap.
 */
package call.notification

import notification.NotificationData

internal class CallStatusNotification (notificationData: NotificationData) {

    private var statusCode: Int
    private var eventType: String? = null
    private var eventId: String? = null
    private var notificationChannelId: String? = null
    var sessionParams: CallPayload? = null

    init {
        statusCode = notificationData.getInt("statusCode") ?: 0
        eventType = notificationData.getString("eventType")
        eventId = notificationData.getString("eventId")
        notificationChannelId = notificationData.getString("notificationChannelId")
        val sessionParamsData =
            notificationData.getValue("sessionParams") as HashMap<String?, Any?>
        sessionParams =
            CallPayload(
                sessionParamsData
            )
    }

    companion object
}
