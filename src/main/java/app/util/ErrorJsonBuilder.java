package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.ErrorInfo;

/** Builds the internalError notification the SDK dispatches to itself after a failed request. */
public class ErrorJsonBuilder {
    public static JSONObject createInternalErrorJson(String request, ErrorInfo error) throws JSONException {
        JSONObject message = new JSONObject().put("eventType", "internalError").put("request", request).put("internalErrorMobileError", error);
        return new JSONObject().put("notificationMessage", message);
    }
}
