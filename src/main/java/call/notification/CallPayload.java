/*
 * Copies a call notification's session map into fields once, at construction. Scalar values are
 * turned into strings, while iceCandidates keeps the map's own list object. Headers are copied
 * into a separate string map.
 */
package call.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The "sessionParams" of a call notification. Numbers arrive as Integer or Long, so the status
 * code is read with String.valueOf.
 */
public class CallPayload {
    public String callId;
    public String sdp;
    public String sdpEncoding;
    public String callOptions;
    public String retryAfter;
    public ArrayList<HashMap<String, Object>> iceCandidates;
    private final String reasonText;
    private final String statusCode;
    private final Map<String, String> headers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public CallPayload(HashMap<String, Object> params) {
        callId = stringOf(params.get("callId"));
        sdp = stringOf(params.get("sdp"));
        sdpEncoding = stringOf(params.get("sdpEncoding"));
        callOptions = stringOf(params.get("callOptions"));
        retryAfter = stringOf(params.get("retryAfter"));
        // Unchecked cast: any non-null value that is not an ArrayList throws ClassCastException
        // here.
        iceCandidates = (ArrayList<HashMap<String, Object>>) params.get("iceCandidates");
        reasonText = stringOf(params.get("reasonText"));
        statusCode = stringOf(params.get("statusCode"));
        Object headerMap = params.get("headers");
        if (headerMap instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) headerMap).entrySet()) {
                headers.put(entry.getKey(), stringOf(entry.getValue()));
            }
        }
    }

    /**
     * Null stays null rather than becoming "null"; for example, Integer 486 gives "486" and Long
     * 30 gives "30".
     */
    private static String stringOf(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    public String getReasonText() {
        return reasonText;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
