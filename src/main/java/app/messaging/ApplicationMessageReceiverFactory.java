package app.messaging;

/** Makes the receiver of application events on the given topic. */
public class ApplicationMessageReceiverFactory {
    public static ApplicationMessageReceiver get(String topic) {
        return new ApplicationMessageReceiver(topic);
    }
}
