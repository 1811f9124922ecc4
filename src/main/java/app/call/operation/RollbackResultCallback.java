/*
 * Adapts the WebRTC result of an operation's rollback to an OperationCallback: success becomes
 * onComplete, and a failure is logged and passed on with its error.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

public final class RollbackResultCallback implements ResultCallback {
    final OperationCallback callback;

    RollbackResultCallback(OperationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, "OperationExecutor", "WebRTC rollback failed. Error: " + (error != null ? error.getMessage() : null));
        this.callback.onFail(error);
    }

    @Override
    public void onSuccess(String sdpString) {
        // Completion runs before the trace log, so the log follows any queue changes that the
        // callback makes.
        this.callback.onComplete();
        LogManager.log(LogLevel.TRACE, "OperationExecutor", "Webrtc rollback operation is completed.");
    }
}
