/*
 * Parses a call-info notification into header fields and a CallPayload built from "sessionParams".
 * Unlike the sibling notification classes, it keeps the payload private and exposes the event ID
 * and payload through getters.
 */
package call.notification

import notification.NotificationData

internal class CallInfoNotification (notificationData: NotificationData) {

    private var statusCode: Int
    private var eventType: String? = null
    private var eventId: String? = null
    private var notificationChannelId: String? = null
    private var sessionParams: CallPayload? = null
    init {
        // A null from getInt is stored as 0, so the field can be a non-null Int.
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

    fun getEventId(): String? {
        return this.eventId
    }

    fun getSessionParams(): CallPayload? {
        return this.sessionParams
    }

    companion object
}
