/*
 * Told when an update finds the server no longer holds that subscription.
 */
package push;

public interface PushSubscriptionListener {
    void pushSubscriptionInvalidated(String subscriptionId);
}
