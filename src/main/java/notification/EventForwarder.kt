package notification

class EventForwarder(private val topic: String?, owner: Any?) :
        MessageReceiver(topic, owner) {

    companion object Factory

    override fun onNotification(notification: NotificationData?) {

        // The cast fails unless owner is the NotificationManager.
        val manager = owner as NotificationManager

        // topicName is null when there is no notification, no eventType, or no matching topic.
        // It is dropped below when it equals this forwarder's own topic, otherwise dispatched.
        val topicName = if (notification == null) null else {
            notification.getString("eventType")?.let {
                EventTopicRegistry.getSharedInstance()?.getTopicName(it)
            }

        }

        // An event whose topic is this forwarder's own would come straight back here.
        if (topicName == topic) {
            com.ixroto.mobile.api.utilities.LogManager.log(sdk.call.LogLevel.WARNING, "EventForwarder", "Push event for its own topic is dropped: $topicName")
            return
        }
        manager.dispatch(topicName, notification)
    }

}
