/*
 * Builds an incoming call from a push notification. Repeats whose call id is already registered
 * are dropped. The remote SDP is used as sent, gunzipped from a compressed payload, or fetched
 * from a poll URL. The IncomingCall is then created and registered, and the server is asked for
 * its session status. The reply reaches IncomingCallCallback, which updates the call and notifies
 * the application on the dispatcher. Under trickle ICE a pre-accept operation is also queued on
 * the call's command queue.
 */
package app.call.handler;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import app.call.CallDispatcher;
import app.call.CallListener;
import app.call.CallResultListener;
import app.call.CallServiceBase;
import app.call.IncomingCall;
import app.call.IncomingCallData;

import call.notification.CallPayload;
import call.notification.CallerInfo;

import app.call.operation.IncomingCallPreAcceptOperation;

import com.ixroto.mobile.api.utilities.LogManager;

import java.io.IOException;

import notification.NotificationData;
import notification.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.IceMode;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

public final class IncomingCallHandler {
    private static final String TAG = "IncomingCallHandler";

    public static final IncomingCallHandler INSTANCE = new IncomingCallHandler();

    private IncomingCallHandler() {}

    public static void handleIncomingCall(NotificationData data, CallServiceBase service, CallListener callback,
                                          CallDispatcher threadDispatcher) {
        IncomingCallData callData = new IncomingCallData(data);
        CallPayload payload = callData.getPayload();
        String callId = payload != null ? payload.callId : null;

        // Because processIncomingCall registers the call with addCall, a second notification with
        // the same id is ignored here. With a null service no check is made.
        if (service != null && service.findCall(callId) != null) {
            LogManager.log(LogLevel.INFO, TAG, "Ignored iterated incoming call notification with callId : " + callId);
            return;
        }

        String remoteSDP = payload != null ? payload.sdp : null;

        // For the "url" encoding the sdp field holds a path, not SDP. The call is only created
        // after the poll succeeds, and a failed poll only logs, so no call is created.
        if ("url".equals(payload != null ? payload.sdpEncoding : null)) {
            ResultCallback pollCallback = new ResultCallback() {
                @Override
                public void onFail(ErrorInfo errorInfo) {
                    LogManager.log(LogLevel.WARNING, TAG,
                            "Poll request failed, code: " + (errorInfo != null ? Integer.valueOf(errorInfo.getCode()) : null)
                                    + ", message: " + (errorInfo != null ? errorInfo.getMessage() : null));
                }

                @Override
                public void onSuccess(String response) {
                    LogManager.log(LogLevel.INFO, TAG, "Poll request is successful.");
                    CallPayload currentPayload = callData.getPayload();
                    if (currentPayload != null) {
                        // The fetched SDP replaces the path in the payload, so later readers of
                        // callData see the real SDP.
                        currentPayload.sdp = response;
                    }
                    dispatch(INSTANCE, callData, service, callback, response, threadDispatcher);
                }
            };
            SdpHelper.sendPollUrlRequest(TAG, remoteSDP, pollCallback);

        } else {
            if ("compressed".equals(payload != null ? payload.sdpEncoding : null)) {
                try {
                    remoteSDP = SdpHelper.decompress(remoteSDP);
                    CallPayload currentPayload = callData.getPayload();
                    if (currentPayload != null) {
                        currentPayload.sdp = remoteSDP;
                    }
                    INSTANCE.processIncomingCall(callData, service, callback, remoteSDP, threadDispatcher);
                } catch (IOException e) {
                    LogManager.log(LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
                }
            } else {
                INSTANCE.processIncomingCall(callData, service, callback, remoteSDP, threadDispatcher);
            }
        }
    }

    /**
     * Logs caller details, builds the IncomingCall, and registers it before any asynchronous work,
     * so that later notifications for this call id can find it.
     */
    private void processIncomingCall(IncomingCallData data, CallServiceBase service,
                                     CallListener callback, String remoteSdp,
                                     CallDispatcher threadDispatcher) {
        CallerInfo callerInfo = data.getCallerInfo();
        LogManager.log(LogLevel.TRACE, TAG, "Incoming call caller name is " + (callerInfo != null ? callerInfo.callerName : null));
        callerInfo = data.getCallerInfo();
        LogManager.log(LogLevel.TRACE, TAG, "Incoming call caller address is " + (callerInfo != null ? callerInfo.callerAddress : null));
        callerInfo = data.getCallerInfo();
        LogManager.log(LogLevel.TRACE, TAG, "Incoming call callee address is " + (callerInfo != null ? callerInfo.calleeAddress : null));

        LogManager.log(LogLevel.TRACE, TAG, "Incoming Call remote sdp is " + remoteSdp);

        IncomingCall incomingCall = new IncomingCall(callback, data);
        CallPayload payload = data.getPayload();
        // Three-valued: null when the payload or its option list is missing, otherwise whether the
        // list contains "reject". forwardAllowed follows the same rule with "forward".
        incomingCall.rejectAllowed = (payload != null && payload.callOptions != null)
                ? Boolean.valueOf(payload.callOptions.contains("reject")) : null;
        payload = data.getPayload();
        incomingCall.forwardAllowed = (payload != null && payload.callOptions != null)
                ? Boolean.valueOf(payload.callOptions.contains("forward")) : null;

        if (service != null) {
            service.addCall(incomingCall);
        }
        CallAdapter adapter = CallAdapterFactory.createAdapter();
        IncomingCallCallback listener = new IncomingCallCallback(incomingCall, threadDispatcher, callback);
        // The status reply decides the call's initial state. An INITIATED or RINGING reply marks
        // it ringing, and anything else marks it ended before the application is told.
        requestSessionStatus(incomingCall.getCallId(), adapter, listener);

        // Only trickle ICE queues a pre-accept step with the remote SDP. In other modes nothing is
        // queued here.
        if (SdkConfig.getInstance().getIceMode() == IceMode.ICE_TRICKLE) {
            IncomingCallPreAcceptOperation operation = new IncomingCallPreAcceptOperation(incomingCall, remoteSdp);
            incomingCall.getCommandQueue().addOperation(operation);
        }
    }

    private void requestSessionStatus(String callId, CallAdapter adapter, CallResultListener listener) {
        CallStatusPoller statusHandler = new CallStatusPoller(listener);
        if (adapter != null) {
            // A null adapter means no status request is sent, so the listener and the application
            // callback never fire for this call.
            adapter.getSessionStatus(callId, statusHandler);
        }
    }

    private static void dispatch(IncomingCallHandler instance, IncomingCallData data,
                                 CallServiceBase service, CallListener callback,
                                 String response, CallDispatcher threadDispatcher) {
        instance.processIncomingCall(data, service, callback, response, threadDispatcher);
    }
}
