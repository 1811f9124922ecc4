/*
 * Handles the server's reply to the call update request sent by LocalOfferOperation.sendRequest
 * and forwards success or failure to that operation's callback. On an error with code 42, which
 * the log names as a resource identifier that does not exist, it also ends the call as not
 * existing on the server.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.CallState;
import app.rest.RestResponse;
import app.rest.ResponseHandler;

public final class CallUpdateHandler extends ResponseHandler {

    final LocalOfferOperation operation;
    final OperationCallback callback;

    /**
     * serviceName comes from the caller: callControlResponse for non-anonymous auth modes, and
     * callMeResponse for the two anonymous modes.
     */
    CallUpdateHandler(String serviceName, LocalOfferOperation operation, OperationCallback callback) {
        super(serviceName, "CallUpdateResponseHandler");

        this.operation = operation;
        this.callback = callback;
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, operation.getTag(), "sendStartCallUpdateRequest sent failed");
        // The callback learns of the failure first; the code 42 disposal follows it.
        callback.onFail(error);

        if (error != null && error.getCode() == 42) {
            LogManager.log(LogLevel.WARNING, operation.getTag(), "Ending call since call update rest request returns REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST error for " + operation.getName()
                    + ". Error: " + error.getMessage() + " Error Code:" + error.getCode());
            operation.getCall().disposeCall(new CallState(CallState.CallStatus.ENDED, "Call does not exist on server", 9906));
        }
    }

    @Override
    public void onResponse(RestResponse response) {
        LogManager.log(LogLevel.INFO, operation.getTag(), "sendStartCallUpdateRequest sent successfully");
        callback.onComplete();
    }
}
