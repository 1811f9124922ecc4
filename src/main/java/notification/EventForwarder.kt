package notification

class EventForwarder(topic: String?, registrationService: Any?) :
        MessageReceiver(topic, registrationService) {

    companion object Factory

    override fun onNotification(notification: NotificationData?) {

        // The cast fails unless registrationService is a NotificationEngine.
        val manager = registrationService as NotificationEngine

        // id is null when there is no notification, no eventType, or no matching topic. It is
        // still dispatched.
        val id = if (notification == null) null else {
            notification.getString("eventType")?.let {
                EventTopicRegistry.getInstance()?.getTopicName(it)
            }

        }

        manager.dispatch(id, notification)
    }

}
