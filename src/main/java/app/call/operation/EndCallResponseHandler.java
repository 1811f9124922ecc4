/*
 * Adapts the REST result of an end-call request to the operation queue. A REST error is passed on
 * to `onFail` and any response to `onComplete`, and the owning operation is used only for its log
 * tag.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

public final class EndCallResponseHandler extends ResponseHandler {

    /**
     * Package-visible and assigned once, by `EndCallOperation.sendRequest`.
     */
    final EndCallOperation operation;
    final OperationCallback operationInterface;

    EndCallResponseHandler(String serviceName, EndCallOperation operation, OperationCallback operationInterface) {
        super(serviceName, "CallEndResponseHandler");
        this.operation = operation;
        this.operationInterface = operationInterface;
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, operation.getTag(), "EndCall failed with reason: " + (error != null ? error.getMessage() : null));
        operationInterface.onFail(error);
    }

    @Override
    public void onResponse(RestResponse response) {
        LogManager.log(LogLevel.INFO, operation.getTag(), "EndCall succeed");
        // The response body is not inspected; any response counts as success.
        operationInterface.onComplete();
    }
}
