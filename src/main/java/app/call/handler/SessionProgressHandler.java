/*
 * Handles a session-progress notification for an outgoing call that is known and not yet ended. It
 * resolves the remote SDP from the notification as sent, compressed or via poll URL, like the
 * other handlers. It then queues a SessionProgressOperation, carrying a SESSION_PROGRESS state
 * built from the notification's reason text and status code, on the call's command queue.
 */
package app.call.handler;

import call.notification.CallPayload;
import call.notification.CallInfoNotification;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.operation.SessionProgressOperation;

import java.io.IOException;

import notification.NotificationData;
import notification.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallState;
import app.call.CallServiceBase;

public final class SessionProgressHandler {
    private static final String TAG = "SessionProgressHandler";

    public static final SessionProgressHandler INSTANCE = new SessionProgressHandler();

    private SessionProgressHandler() {}

    public static void handleSessionProgress(NotificationData data, CallServiceBase service) {
        CallInfoNotification sessionProgressNotification = new CallInfoNotification(data);
        CallPayload payload = sessionProgressNotification.getSessionParams();
        String callId = payload != null ? payload.callId : null;
        String remoteSDP = payload != null ? payload.sdp : null;
        AbstractCall call = service != null ? service.findCall(callId) : null;

        // Notifications for unknown calls or calls already ENDED are dropped. In the poll path
        // this check is not repeated when the poll returns.
        if (call == null || call.getState().getState() == CallState.CallStatus.ENDED) {
            return;
        }

        CallPayload params = sessionProgressNotification.getSessionParams();
        // Poll failure only logs, so no progress operation is queued for this notification.
        if ("url".equals(params != null ? params.sdpEncoding : null)) {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onFail(ErrorInfo errorInfo) {
                    LogManager.log(LogLevel.WARNING, TAG,
                            "Poll request failed, code: " + (errorInfo != null ? Integer.valueOf(errorInfo.getCode()) : null)
                                    + ", message: " + (errorInfo != null ? errorInfo.getMessage() : null));
                }

                @Override
                public void onSuccess(String response) {
                    LogManager.log(LogLevel.INFO, TAG, "Poll request is successful.");
                    CallPayload sessionParams = sessionProgressNotification.getSessionParams();
                    if (sessionParams != null) {
                        // Writes the fetched SDP back into the notification's payload before
                        // forwarding, so the payload no longer holds the poll path.
                        sessionParams.sdp = response;
                    }
                    forwardSessionProgress(INSTANCE, sessionProgressNotification, call, response);
                }
            };
            SdpHelper.sendPollUrlRequest(TAG, remoteSDP, callback);
        } else {
            CallPayload compressedParams = sessionProgressNotification.getSessionParams();
            if ("compressed".equals(compressedParams != null ? compressedParams.sdpEncoding : null)) {
                try {
                    String uncompressSdp = SdpHelper.decompress(remoteSDP);
                    CallPayload sessionParams = sessionProgressNotification.getSessionParams();
                    if (sessionParams != null) {
                        sessionParams.sdp = uncompressSdp;
                    }
                    INSTANCE.sendSessionProgress(sessionProgressNotification, call, uncompressSdp);
                } catch (IOException e) {
                    LogManager.log(LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
                }
            } else {
                INSTANCE.sendSessionProgress(sessionProgressNotification, call, remoteSDP);
            }
        }
    }

    private void sendSessionProgress(CallInfoNotification sessionProgressNotification, AbstractCall call, String remoteSdp) {
        CallPayload params = sessionProgressNotification.getSessionParams();
        String reason;
        // An empty or missing reason text becomes "Reason not provided".
        if (params != null && params.getReasonText() != null && !"".equals(params.getReasonText())) {
            reason = String.valueOf(params != null ? params.getReasonText() : null);
        } else {
            reason = "Reason not provided";
        }

        int code;
        String statusCode = params != null ? params.getStatusCode() : null;
        // Only 1 to 9 digits are accepted, which always fits in an int. For example, "183" gives
        // 183, while "18a", "" or "1234567890" fall back to 9900.
        if (statusCode != null && statusCode.matches("\\d{1,9}")) {
            code = Integer.parseInt(statusCode);
        } else {
            code = 9900;
        }
        CallState state = new CallState(CallState.CallStatus.SESSION_PROGRESS, reason, code);

        SessionProgressOperation operation = new SessionProgressOperation(call, remoteSdp);
        // The state is attached to the operation rather than applied now. The operation decides
        // when the call takes it.
        operation.setSuccessState(state);

        // Queueing keeps this step ordered after any operations already pending on the call.
        call.getCommandQueue().addOperation(operation);
    }

    private static void forwardSessionProgress(SessionProgressHandler instance, CallInfoNotification notification, AbstractCall call, String response) {
        instance.sendSessionProgress(notification, call, response);
    }
}
