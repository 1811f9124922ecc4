package notification;

/**
 * Implemented by subscribers. onNotification runs synchronously inside dispatch, on the
 * dispatching thread.
 */
public interface NotificationReceiver {
    /**
     * This call back will be called when a notification is dispatched to the receiver's topic.
     *
     * @param notificationData {@link NotificationData} object that consist the notification content as<br>
     *                         <code>HashMap&lt;String, Object&gt;</code>
     * @see  NotificationData
     */
    void onNotification(NotificationData notificationData);

}
