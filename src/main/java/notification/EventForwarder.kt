package notification

class EventForwarder(private val topic: String?, registrationService: Any?) :
        MessageReceiver(topic, registrationService) {

    companion object Factory

    override fun onNotification(notification: NotificationData?) {

        // The cast fails unless registrationService is the NotificationManager.
        val manager = registrationService as NotificationManager

        // id is null when there is no notification, no eventType, or no matching topic. It is
        // dropped below when it equals this forwarder's own topic, otherwise dispatched.
        val id = if (notification == null) null else {
            notification.getString("eventType")?.let {
                EventTopicRegistry.getSharedInstance()?.getTopicName(it)
            }

        }

        // An event whose topic is this forwarder's own would come straight back here.
        if (id == topic) {
            com.ixroto.mobile.api.utilities.LogManager.log(sdk.call.LogLevel.WARNING, "EventForwarder", "Push event for its own topic is dropped: $id")
            return
        }
        manager.dispatch(id, notification)
    }

}
