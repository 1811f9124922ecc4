/*
 * Covers creating, updating and deleting push subscriptions and handing received payloads to the
 * SDK. injectPush reports a bad payload by throwing a CodedException instead of using a callback.
 */
package push;

import java.util.Map;

import app.errors.CodedException;

/** Push notification subscription and delivery of push payloads into the SDK. */
public interface PushService {
    void setSubscriptionListener(PushSubscriptionListener listener);

    void subscribe(String appPackage, String deviceToken, String realm, PushRegistrationCallback callback);

    void updateSubscription(String appPackage, String deviceToken, String subscriptionId, PushUpdateCallback callback);

    void unsubscribe(String subscriptionId, PushUnsubscribeCallback callback);

    void injectPush(Map<String, String> payload) throws CodedException;
}
