/*
 * Turns a respondCallUpdate notification into work on the matching call's command queue.
 * handleRespondCallUpdate finds the call by the payload's call ID, then gets the SDP in one of
 * three ways: fetched from a URL, decompressed, or taken as is. Each of these paths ends in
 * respond. respond then fails the current operation, queues an AnswerOperation, or passes the SDP
 * to the queue's pending operation.
 */
package app.call.handler;

import java.io.IOException;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.AbstractCall;
import app.call.CallServiceBase;
import app.call.CallState;
import app.call.OutgoingCall;
import app.call.operation.AnswerOperation;
import call.notification.CallInfoNotification;
import call.notification.CallPayload;
import notification.NotificationData;
import notification.ResultCallback;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

/**
 * Handles "respondCallUpdate": the far end's answer to our offer, or its refusal. An answer to an
 * outgoing call that is still being set up becomes an AnswerOperation; any other answer goes to
 * the operation waiting for it; a refusal (status code, no SDP) fails that operation.
 */
public final class RespondCallHandler {
    private static final String TAG = "RespondCallHandler";

    private RespondCallHandler() {}

    public static void handleRespondCallUpdate(NotificationData data, CallServiceBase service) {
        CallInfoNotification notification = new CallInfoNotification(data);
        final CallPayload params = notification.getSessionParams();
        // A missing service, a missing payload and an unknown call ID all end here with a warning
        // and nothing queued.
        final AbstractCall call = service != null && params != null ? service.findCall(params.callId) : null;
        if (call == null) {
            LogManager.log(LogLevel.WARNING, TAG, "Call is not found for respond call update ID " + (params != null ? params.callId : null));
            return;
        }
        if ("url".equals(params.sdpEncoding)) {
            // For url encoding the sdp field holds a URL; respond runs later from the poll
            // callback, and a failed poll only logs.
            SdpHelper.sendPollUrlRequest(TAG, params.sdp, new ResultCallback() {
                @Override
                public void onFail(ErrorInfo errorInfo) {
                    LogManager.log(LogLevel.WARNING, TAG, "Poll request failed, code: " + (errorInfo != null ? errorInfo.getCode() : null));
                }

                @Override
                public void onSuccess(String response) {
                    respond(call, params, response);
                }
            });
        } else if ("compressed".equals(params.sdpEncoding)) {
            try {
                // A decompression failure logs and returns without calling respond.
                respond(call, params, SdpHelper.decompress(params.sdp));
            } catch (IOException e) {
                LogManager.log(LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
            }
        } else {
            respond(call, params, params.sdp);
        }
    }

    private static void respond(AbstractCall call, CallPayload params, String sdp) {
        String code = params.getStatusCode();
        // A refusal is an empty or missing SDP with a status code other than "0"; for example,
        // code "486" with no SDP fails the current operation with code 486.
        if ((sdp == null || sdp.isEmpty()) && code != null && !"0".equals(code)) {
            ErrorInfo error = new ErrorInfo(Integer.parseInt(code), params.getReasonText());
            if (params.retryAfter != null) {
                // retryAfter, when present, becomes the error's duration as a number; for example,
                // "30" gives 30.0.
                error.duration = Double.parseDouble(params.retryAfter);
            }
            call.getCommandQueue().failCurrentOperation(error);
            return;
        }
        CallState.CallStatus status = call.getState().getState();
        if (call instanceof OutgoingCall && (status == CallState.CallStatus.DIALING || status == CallState.CallStatus.RINGING
                || status == CallState.CallStatus.SESSION_PROGRESS)) {
            call.getCommandQueue().addOperation(new AnswerOperation(call, sdp));
        } else {
            call.getCommandQueue().onRespondCallUpdate(sdp);
        }
    }
}
