/*
 * Turns the server's session-status reply for a call into a CallState and passes it to the
 * listener given at construction. A state of RINGING or INITIATED reports ringing, ANSWERED
 * reports ended with code 9904, and anything else, including an unreadable reply or a transport
 * error, reports ended with code 9900.
 */
package app.call.handler;

import org.json.JSONObject;

import sdk.call.ErrorInfo;

import app.call.CallResultListener;
import app.call.CallState;

import app.rest.RestResponse;
import app.rest.ResponseHandler;

public final class CallStatusPoller extends ResponseHandler {

    final CallResultListener callback;
    private CallState lastState;
    /**
     * Starts empty so a reply with no readable state falls to the default case. It is overwritten
     * only when a state string is parsed, so a later unreadable reply on the same instance reuses
     * the last parsed value.
     */
    private String curState = "";

    CallStatusPoller(CallResultListener callback) {
        super("callControlResponse", "GetSessionStatus");
        this.callback = callback;
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // A failed request is reported as an ended call, and the error is passed along so the
        // listener can tell this apart from a normal end.
        lastState = new CallState(CallState.CallStatus.ENDED, "Call not found", 9900);
        callback.onCallResult(lastState, errorInfo);
    }

    @Override
    public void onResponse(RestResponse response) {
        try {
            JSONObject jsonObject = (response != null && response.body != null)
                    ? new JSONObject(response.body) : null;
            // getJSONObject and getString throw when the key is missing; the catch below swallows
            // that and leaves curState unchanged.
            JSONObject jsonData = jsonObject != null ? jsonObject.getJSONObject("callControlResponse") : null;
            if (jsonData != null) {
                curState = jsonData.getString("state");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (curState) {
            case "RINGING":
                lastState = new CallState(CallState.CallStatus.RINGING, "Reason not provided", 9900);
                break;
            case "INITIATED":
                lastState = new CallState(CallState.CallStatus.RINGING, "Reason not provided", 9900);
                break;
            case "ANSWERED":
                lastState = new CallState(CallState.CallStatus.ENDED, "Call is responded from another device", 9904);
                break;
            default:
                lastState = new CallState(CallState.CallStatus.ENDED, "Reason Not Provided", 9900);
                break;
        }
        callback.onCallResult(lastState, null);
    }
}
