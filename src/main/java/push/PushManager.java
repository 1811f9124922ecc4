/*
 * Manages push subscriptions over REST and hands received push payloads to the SDK. subscribe,
 * updateSubscription and unsubscribe each build a POST, PUT or DELETE request for the subscription
 * URL and pass it to send. send wraps the caller's success and failure lambdas in a
 * ResponseHandler and also routes a CodedException thrown while executing to the failure lambda.
 * The subscription listener is consulted only when an update fails with code 42. injectPush
 * rewraps a payload and dispatches it on the shared NotificationManager.
 */
package push;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ClientInfo;
import app.errors.CodedException;
import app.rest.ResponseHandler;
import app.rest.RestDeleteRequest;
import app.rest.RestManager;
import app.rest.RestPostRequest;
import app.rest.RestPutRequest;
import app.rest.RestRequest;
import app.rest.RestResponse;
import notification.NotificationData;
import notification.NotificationManager;
import sdk.call.ErrorInfo;

/**
 * Push subscriptions through RestManager, and push payloads handed to the notification manager.
 * The push paths (base/rest/version/1/push/subscription[/{id}]) and the pushSubscribeRequest /
 * pushSubscribeResponse bodies are this SDK's own invention, shared with the replacement server.
 */
public class PushManager implements PushService {
    private static PushManager instance;
    private PushSubscriptionListener subscriptionListener;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Built on each call, so a server URL or context path changed in ClientInfo applies to the
     * next request.
     */
    private static String subscriptionUrl() {
        return ClientInfo.getServerUrl() + ClientInfo.getContextPath() + "/rest/version/1/push/subscription";
    }

    @Override
    public void setSubscriptionListener(PushSubscriptionListener listener) {
        // Only updateSubscription reads this field, and a null listener just skips the
        // notification.
        this.subscriptionListener = listener;
    }

    /** Sends a request; the answer (or the failure to send it) goes to the given consumers. */
    private static void send(RestRequest request, final Consumer<RestResponse> onResponse, final Consumer<ErrorInfo> onFail) {
        ResponseHandler handler = new ResponseHandler("pushSubscribeResponse", "PushManager") {
            @Override
            public void onError(ErrorInfo info) {
                onFail.accept(info);
            }

            @Override
            public void onResponse(RestResponse response) {
                onResponse.accept(response);
            }
        };
        try {
            if (request instanceof RestPostRequest) {
                RestManager.getInstance().executePost((RestPostRequest) request, handler);
            } else if (request instanceof RestPutRequest) {
                RestManager.getInstance().executePut((RestPutRequest) request, handler);
            } else {
                // The else branch treats the request as a delete, since the three callers pass
                // only POST, PUT or DELETE requests.
                RestManager.getInstance().executeDelete((RestDeleteRequest) request, handler);
            }
        } catch (CodedException e) {
            // Errors thrown while starting the request reach onFail as an ErrorInfo, so callers
            // see one failure path either way.
            onFail.accept(new ErrorInfo(e));
        }
    }

    private static JSONObject requestBody(String appPackage, String deviceToken) throws JSONException {
        // Gives {"application":appPackage,"deviceToken":deviceToken}, and subscribe adds "realm"
        // to this same object.
        return new JSONObject().put("application", appPackage).put("deviceToken", deviceToken);
    }

    @Override
    public void subscribe(String appPackage, String deviceToken, String realm, final PushRegistrationCallback callback) {
        try {
            JSONObject body = new JSONObject().put("pushSubscribeRequest", requestBody(appPackage, deviceToken).put("realm", realm));
            send(new RestPostRequest(body, subscriptionUrl()), response -> {
                try {
                    // Success needs pushSubscribeResponse.subscriptionId in the body. An
                    // unparseable body or a missing key fails with 4006 instead.
                    callback.onSuccess(new JSONObject(response.body).getJSONObject("pushSubscribeResponse").getString("subscriptionId"));
                } catch (JSONException e) {
                    callback.onFail(new ErrorInfo(4006, "Push subscription response cannot be parsed"));
                }
            }, callback::onFail);
        } catch (JSONException e) {
            // A failure to build the body is reported through the same callback rather than
            // thrown.
            callback.onFail(new ErrorInfo(4006, e.getLocalizedMessage()));
        }
    }

    @Override
    public void updateSubscription(String appPackage, String deviceToken, String subscriptionId, final PushUpdateCallback callback) {
        try {
            // Unlike subscribe, the update body carries no realm.
            JSONObject body = new JSONObject().put("pushSubscribeRequest", requestBody(appPackage, deviceToken));
            // The subscription id is appended to the URL as a path segment.
            send(new RestPutRequest(body, subscriptionUrl() + "/" + subscriptionId), response -> callback.onUpdated(), info -> {
                // 42: the server holds no such subscription
                if (info.getCode() == 42 && subscriptionListener != null) {
                    subscriptionListener.pushSubscriptionInvalidated(subscriptionId);
                }
                // The callback is failed in every error case, after the listener has been told.
                callback.onFail(info);
            });
        } catch (JSONException e) {
            callback.onFail(new ErrorInfo(4006, e.getLocalizedMessage()));
        }
    }

    @Override
    public void unsubscribe(String subscriptionId, final PushUnsubscribeCallback callback) {
        // Any successful response counts as unsubscribed, and its body is not read.
        send(new RestDeleteRequest(subscriptionUrl() + "/" + subscriptionId), response -> callback.onUnsubscribed(), callback::onFail);
    }

    /**
     * The payload's "notificationMessage" holds the JSON of one notification; it is dispatched on
     * the push topic, whose forwarder routes it by its eventType.
     */
    @Override
    public void injectPush(Map<String, String> payload) throws CodedException {
        // A null payload is handled like a payload without the key.
        String message = payload != null ? payload.get("notificationMessage") : null;
        if (message == null) {
            throw new CodedException(4006, "Push payload has no notificationMessage");
        }
        try {
            // Rewrapped under notificationMessage, the same outer shape NotificationManager gives
            // its own events.
            NotificationData data = new NotificationData(new JSONObject().put("notificationMessage", new JSONObject(message)));
            // dispatch calls the receivers synchronously, so they run on the caller's thread
            // before this returns.
            NotificationManager.getSharedInstance().dispatch("spidr_push_notification", data);
        } catch (JSONException e) {
            // A malformed notificationMessage string ends here, with the same code as a missing
            // one.
            throw new CodedException(4006, "Push payload cannot be parsed: " + e.getLocalizedMessage());
        }
    }
}
