/*
 * Splits one incoming call notification into its session payload, optional caller details and a
 * flat string map of headers, all read once in the constructor. The getters return the parsed
 * objects, and the headers map is the live internal map.
 */
package app.call;

import java.util.HashMap;
import java.util.Map;

import call.notification.CallPayload;
import call.notification.CallerInfo;
import notification.NotificationData;

/**
 * Reads one incoming "call" notification: the session ("sessionParams"), who calls
 * ("callNotificationParams") and the notification's own "headers".
 */
public class IncomingCallData {
    private final CallPayload payload;
    private CallerInfo callerInfo;
    private final Map<String, String> headers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public IncomingCallData(NotificationData data) {
        // sessionParams must be present as a map, since CallPayload reads its keys directly.
        payload = new CallPayload((HashMap<String, Object>) data.getValue("sessionParams"));
        // Without callNotificationParams, getCallerInfo returns null.
        if (data.hasKey("callNotificationParams")) {
            callerInfo = new CallerInfo(data.getNestedString("callNotificationParams", "callerDisplayNumber"),
                    data.getNestedString("callNotificationParams", "callerName"),
                    data.getNestedString("callNotificationParams", "calleeDisplayNumber"),
                    data.getNestedString("callNotificationParams", "remoteName"));
        }
        Object headerMap = data.getValue("headers");
        if (headerMap instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) headerMap).entrySet()) {
                // Values become strings through String.valueOf, so a null value is stored as the
                // text "null" and 42 as "42".
                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    public CallPayload getPayload() {
        return payload;
    }

    public CallerInfo getCallerInfo() {
        return callerInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
