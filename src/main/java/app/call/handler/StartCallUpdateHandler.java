/*
 * Handles a start-call-update notification, meaning the remote side begins renegotiating an
 * existing call. It resolves the remote SDP as sent, compressed or via poll URL. It then queues on
 * the call's command queue either a slow-start operation when no SDP came, or a
 * RemoteOfferOperation carrying the SDP and the notification's event id.
 */
package app.call.handler;

import call.notification.CallInfoNotification;
import call.notification.CallPayload;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.operation.RemoteOfferOperation;
import app.call.operation.SlowStartRemoteOfferOperation;

import java.io.IOException;

import notification.NotificationData;
import notification.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;
import app.call.CallServiceBase;

public final class StartCallUpdateHandler {
    private static final String TAG = "StartCallUpdateHandler";

    public static final StartCallUpdateHandler INSTANCE = new StartCallUpdateHandler();

    private StartCallUpdateHandler() {}

    public static void handleStartCallUpdate(NotificationData data, CallServiceBase service) {
        CallInfoNotification startCallUpdateNotification = new CallInfoNotification(data);
        CallPayload params = startCallUpdateNotification.getSessionParams();
        String remoteSDP = params != null ? params.sdp : null;
        params = startCallUpdateNotification.getSessionParams();
        String callId = params != null ? params.callId : null;
        // The call may be null here. That is only checked in sendStartCallUpdate, so a poll
        // request is still sent for an unknown call id.
        AbstractCall call = service != null ? service.findCall(callId) : null;
        params = startCallUpdateNotification.getSessionParams();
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
                    CallPayload sessionParams = startCallUpdateNotification.getSessionParams();
                    if (sessionParams != null) {
                        sessionParams.sdp = response;
                    }
                    // callId is passed on only so the not-found warning can name it.
                    forwardStartCallUpdate(INSTANCE, startCallUpdateNotification, call, response, callId);
                }
            };
            SdpHelper.sendPollUrlRequest(TAG, remoteSDP, callback);
        } else {
            CallPayload compressedParams = startCallUpdateNotification.getSessionParams();
            if ("compressed".equals(compressedParams != null ? compressedParams.sdpEncoding : null)) {
                try {
                    // A decompression failure is caught below and only logged, so no operation is
                    // queued.
                    String uncompressSdp = SdpHelper.decompress(remoteSDP);
                    CallPayload sessionParams = startCallUpdateNotification.getSessionParams();
                    if (sessionParams != null) {
                        sessionParams.sdp = uncompressSdp;
                    }
                    INSTANCE.sendStartCallUpdate(startCallUpdateNotification, call, uncompressSdp, callId);
                } catch (IOException e) {
                    LogManager.log(LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
                }
            } else {
                INSTANCE.sendStartCallUpdate(startCallUpdateNotification, call, remoteSDP, callId);
            }
        }
    }

    private void sendStartCallUpdate(CallInfoNotification startCallUpdateNotification, AbstractCall call, String remoteSdp, String callId) {
        LogManager.log(LogLevel.TRACE, TAG, "Start call update remote sdp is " + remoteSdp);
        if (call != null) {
            // A null or empty SDP means the remote side sent no offer, so the slow-start operation
            // is queued. Otherwise the SDP is handled as a remote offer.
            if (remoteSdp == null || remoteSdp.length() == 0) {
                SlowStartRemoteOfferOperation operation = new SlowStartRemoteOfferOperation(call);
                call.getCommandQueue().addOperation(operation);
            } else {
                // The event id from the notification travels with the offer so the operation can
                // refer back to this update.
                RemoteOfferOperation operation = new RemoteOfferOperation(call, remoteSdp, startCallUpdateNotification.getEventId());
                call.getCommandQueue().addOperation(operation);
            }
        } else {
            // An unknown call only logs a warning, and the update is dropped.
            LogManager.log(LogLevel.WARNING, TAG, "Call is not found for start call update ID " + callId);
        }
    }

    private static void forwardStartCallUpdate(StartCallUpdateHandler instance, CallInfoNotification notification, AbstractCall call, String response, String callId) {
        instance.sendStartCallUpdate(notification, call, response, callId);
    }
}
