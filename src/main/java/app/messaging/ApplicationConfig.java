package app.messaging;

/** Makes the receiver of application events on the given topic. */
public class ApplicationConfig {
    public static ApplicationMessageReceiver get(String topic) {
        return new ApplicationMessageReceiver(topic);
    }
}
