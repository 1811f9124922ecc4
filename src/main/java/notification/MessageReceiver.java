/*
 * Base for objects that receive notifications on one or more topics by subscribing themselves to
 * the shared NotificationManager. A receiver holds either a list of topics or a single topic, plus
 * an optional owner for subclasses, and subscribe folds the single topic into the list before
 * subscribing to each entry. The subscribed flag makes subscribe and unsubscribe take effect once
 * in turn: repeating either call only logs an error.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.ArrayList;

import sdk.call.LogLevel;

public abstract class MessageReceiver implements NotificationReceiver {
    public static final NullMarker NULL_MARKER = new NullMarker();
    protected Object owner;
    private boolean subscribed;
    private String topic;
    /**
     * The list constructor stores the caller's list itself, not a copy.
     */
    private ArrayList<String> topics = new ArrayList<>();

    public MessageReceiver(ArrayList<String> topics) {
        this.topics = topics;
    }

    public MessageReceiver(String topic) {
        this.topic = topic;
    }

    /**
     * The owner is kept untyped, and subclasses cast it back to RegistrationService or
     * NotificationManager.
     */
    public MessageReceiver(String topic, Object owner) {
        this.topic = topic;
        this.owner = owner;
    }

    public final void subscribe() {
        if (!this.subscribed) {
            this.subscribed = true;
            // Adds the single topic once, skipping it when it is null (list constructor) or
            // already present, so subscribing again after unsubscribe does not duplicate it.
            if (!(this.topic == null || kotlin.collections.CollectionsKt.contains(this.topics, this.topic))) {
                this.topics.add(String.valueOf(this.topic));
            }
            NotificationManager manager = NotificationManager.holder.getInstance();
            int size = this.topics.size();
            for (int i = 0; i < size; i++) {
                // If no manager instance exists yet, nothing is subscribed, but subscribed is
                // already true, so another subscribe only logs an error until unsubscribe runs.
                if (manager != null) {
                    String topic = this.topics.get(i);
                    manager.subscribe(topic, this);
                }
            }
            return;
        }
        LogManager.log(LogLevel.ERROR, "MessageReceiver", "Already subscribed to topic :  " + this.topic);
    }

    public final void unsubscribe() {
        if (this.subscribed) {
            this.subscribed = false;
            int size = this.topics.size();
            for (int i = 0; i < size; i++) {
                // The manager is looked up on each pass, and a null one skips that topic.
                NotificationManager manager = NotificationManager.holder.getInstance();
                if (manager != null) {
                    String topic = this.topics.get(i);
                    manager.unsubscribe(topic, this);
                }
            }
            return;
        }
        LogManager.log(LogLevel.ERROR, "MessageReceiver", "Not subscribed to topic :  " + this.topic);
    }

    public static final class NullMarker {
        private NullMarker() {
        }
    }
}
