/*
 * Relays the server's reply to the answer that RemoteOfferOperation.sendRequest posted to the
 * stage's operation callback: an error fails the stage and any response completes it, and each
 * outcome is logged under the operation's tag.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class CallUpdateResponseHandler extends ResponseHandler {
    final RemoteOfferOperation operation;
    final OperationCallback operationInterface;

    CallUpdateResponseHandler(String responseBodyName, RemoteOfferOperation operation, OperationCallback operationInterface) {
        super(responseBodyName, "CallUpdateResponseHandler");
        this.operation = operation;
        this.operationInterface = operationInterface;
    }

    @Override
    public void onError(ErrorInfo error) {
        // The error may be null, in which case the log shows null and the callback still receives
        // it.
        LogManager.log(LogLevel.TRACE, this.operation.getTag(), "sendRespondCallUpdateToServer failed because of : " + (error != null ? error.getMessage() : null));
        this.operationInterface.onFail(error);
    }

    @Override
    public void onResponse(RestResponse response) {
        LogManager.log(LogLevel.TRACE, this.operation.getTag(), "sendRespondCallUpdateToServer sent successfully.");
        this.operationInterface.onComplete();
    }
}
