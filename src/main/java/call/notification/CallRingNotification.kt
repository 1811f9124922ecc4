/*
 * Parses an incoming-call ringing notification. The constructor reads the header fields and takes
 * "remoteName" from the nested "callNotificationParams" object into a CallerInfo. It also wraps
 * "sessionParams" in a CallPayload. Both callParams and sessionParams are public and mutable, and
 * this class, unlike its siblings, is not internal.
 */
package call.notification

import com.ixroto.mobile.api.utilities.LogManager
import notification.NotificationData
import sdk.call.LogLevel

class CallRingNotification (notificationJSData: NotificationData){
    private var statusCode: Int
    private var eventType: String? = null
    private var eventId: String? = null
    private var notificationChannelId: String? = null
    var callParams: CallerInfo? = null
    var sessionParams: CallPayload? = null
    /**
     * Initializes a new instance of the CallRingNotification class.
     * @param notificationJSData Call ringing notification data in the form of a NotificationData instance.
     */
    init {
        LogManager.log(LogLevel.TRACE, "CallRingNotification", "initializing")
        statusCode = notificationJSData.getInt("statusCode") ?: 0
        eventType = notificationJSData.getString("eventType")
        eventId = notificationJSData.getString("eventId")
        notificationChannelId =
            notificationJSData.getString("notificationChannelId")

        val remoteName: String? = notificationJSData.getNestedString(
            "callNotificationParams",
            "remoteName"
        )
        // Only the fourth CallerInfo slot carries data; the first three slots, which
        // CallEndNotification fills with numbers and a name, are empty strings here.
        callParams =
            CallerInfo("", "", "", remoteName)


        val sessionParamsData = notificationJSData.getValue("sessionParams") as HashMap<String?, Any?>
        sessionParams = CallPayload(sessionParamsData)

        LogManager.log(LogLevel.TRACE, "CallRingNotification", "initialized")
    }

    companion object
}
