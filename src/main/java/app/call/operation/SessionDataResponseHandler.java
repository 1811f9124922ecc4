/*
 * Reads a call operation's REST response. The body is parsed as JSON, and the sessionData string
 * under the response body name is bound to the call. Only a successful bind records the send time
 * as a call metric and completes the stage, while any JSON error fails the stage with 4006.
 */
package app.call.operation;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.AbstractCall;
import app.rest.ResponseHandler;
import app.rest.RestResponse;

import sdk.call.ErrorInfo;

/**
 * <p>Parser class of Session Data response instances.</p>
 */
public final class SessionDataResponseHandler extends ResponseHandler {
    final String responseBodyName;
    final CallOperation operation;
    final OperationCallback operationInterface;

    SessionDataResponseHandler(String responseBodyName, String handlerTag, CallOperation operation, OperationCallback operationInterface) {
        super(responseBodyName, handlerTag);
        this.responseBodyName = responseBodyName;
        this.operation = operation;
        this.operationInterface = operationInterface;
    }

    @Override
    public void onError(ErrorInfo error) {
        this.operationInterface.onFail(error);
    }

    @Override
    public void onResponse(RestResponse response) {
        try {
            // A null response becomes the text "null", which is not a JSON object and so takes the
            // 4006 path.
            JSONObject json = new JSONObject(String.valueOf(response != null ? response.body : null));
            AbstractCall call = this.operation.getCall();
            String sessionData = json.getJSONObject(this.responseBodyName).getString("sessionData");
            // When the call refuses the bind, neither callback method runs.
            if (call.bindCallId(sessionData)) {
                this.operation.getCall().onSessionUpdate("callMetric", "callRestSent", System.currentTimeMillis());
                this.operationInterface.onComplete();
            }
        } catch (JSONException e) {
            ErrorInfo errorResult = new ErrorInfo(4006, "Response body cannot be parsed");
            this.operationInterface.onFail(errorResult);
        }
    }
}
