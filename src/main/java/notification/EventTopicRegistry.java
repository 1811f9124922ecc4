/*
 * Maps notification event types to the topic names that receivers subscribe to. The table is
 * filled once in the private constructor and read through getTopicName, and Holder creates the
 * shared instance on first use. NotificationManager looks up the topic of each incoming or locally
 * built event and drops any event whose type has no entry.
 */
package notification;

import java.util.HashMap;

public final class EventTopicRegistry {
    public static final Holder holder = new Holder();
    private static EventTopicRegistry instance;

    /**
     * One topic per event type; a repeated putTopic for the same type would keep only the last
     * topic.
     */
    private final HashMap<String, String> topicByEvent = new HashMap<>();

    private EventTopicRegistry() {
        putTopic("call", "spidr_call");
        putTopic("respondCallUpdate", "spidr_call");
        putTopic("startCallUpdate", "spidr_call");
        putTopic("callCancel", "spidr_call");
        putTopic("callEnd", "spidr_call");
        putTopic("ringing", "spidr_call");
        putTopic("sessionComplete", "spidr_call");
        putTopic("sessionProgress", "spidr_call");
        putTopic("sessionFail", "spidr_call");
        putTopic("activeNetworkChanged", "spidr_call");
        putTopic("IceCandidate", "spidr_call");
        putTopic("IM", "spidr_im");
        putTopic("IMResponse", "spidr_im");
        putTopic("presenceWatcher", "spidr_presence");
        putTopic("presenceListener", "spidr_presence");
        putTopic("registerAnonym", "registration");
        putTopic("unregisterAnonym", "registration");
        putTopic("enteredBackGround", "application");
        putTopic("comesForeGround", "application");
        putTopic("notificationServiceStarted", "application");
        putTopic("registerFailure", "spidr_call");
        putTopic("registerSuccess", "spidr_call");
        putTopic("unregisterFailure", "spidr_call");
        putTopic("unregisterSuccess", "spidr_call");
        putTopic("connectorResult", "registration");
        putTopic("webSocketEventConnected", "registration");
        putTopic("webSocketEventDisConnected", "registration");
        putTopic("webSocketEventPing", "registration");
        putTopic("internetConnectionEvent", "registration");
        putTopic("internetDisConnectionEvent", "registration");
        putTopic("renewalServiceBinder", "registration");
        putTopic("gone", "registration");
        putTopic("internalError", "registration");
        // Topic served by the EventForwarder that NotificationManager.subscribePush creates.
        putTopic("spidrPushMessage", "spidr_push_notification");
    }

    private static void setInstance(EventTopicRegistry eventTopicRegistry) {
        instance = eventTopicRegistry;
    }

    private void putTopic(String eventType, String topicName) {
        this.topicByEvent.put(eventType, topicName);
    }

    public static EventTopicRegistry getSharedInstance() {
        return holder.getInstance();
    }

    /**
     * Returns null for unknown types, e.g. "null", which onMessage produces for a message without
     * an eventType, so nothing is dispatched.
     */
    public final String getTopicName(String eventType) {
        return this.topicByEvent.get(eventType);
    }

    public static final class Holder {
        private Holder() {
        }

        public EventTopicRegistry getInstance() {
            // Builds the table on the first call; later calls return that same instance.
            if (EventTopicRegistry.instance == null) {
                EventTopicRegistry.setInstance(new EventTopicRegistry());
            }
            return EventTopicRegistry.instance;
        }
    }
}
