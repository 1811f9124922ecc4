/*
 * Incoming call built from a push notification. The constructor copies the remote SDP, the caller
 * and callee addresses and the call id, merges the headers, and sends ringing feedback when
 * configuration is automatic. The public actions ignore, reject, accept and acceptWithHeaders only
 * post work to the dispatcher. The posted code then queues an operation on the call's command
 * queue (ignore disposes the call itself) and reports results to the listener through a further
 * dispatcher post. Accept uses a slow-start operation when no remote offer SDP arrived, and an
 * operation answering that offer otherwise.
 */
package app.call;

import app.call.CallState.CallStatus;

import app.call.operation.IncomingCallAcceptRemoteOfferOperation;
import app.call.operation.IncomingCallRejectOperation;
import app.call.operation.OperationBase;
import app.call.operation.SlowStartCallAcceptOperation;

import app.call.adapter.CallAdapter;
import app.call.adapter.CallAdapterFactory;

import sdp.Dispatcher;

import app.rest.RestResponse;
import app.rest.ResponseHandler;

import call.notification.CallPayload;
import call.notification.CallerInfo;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.WebRtcCallManager;

import java.util.HashMap;
import java.util.Map;

import sdk.call.ConfigSource;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import kotlin.jvm.internal.Intrinsics;

public final class IncomingCall extends AbstractCall {

    public static final Companion companion = new Companion();

    public Boolean rejectAllowed;
    public Boolean forwardAllowed;

    /**
     * Headers sent with a plain accept; set once by buildHeaders in the constructor.
     */
    private Map<String, String> extraHeaders;

    public IncomingCall(CallListener listener,
                        IncomingCallData incomingCallNotification) {
        super(CallDirection.INCOMING);
        Intrinsics.checkNotNullParameter(incomingCallNotification, "incomingCallNotification");
        setWebRTCCall(WebRtcCallManager.Companion.getOrCreate().createCall(this));

        this.listener = listener;
        // Each notification field is read through null checks, so a missing payload or caller info
        // leaves the matching field null.
        CallPayload payload = incomingCallNotification.getPayload();
        this.remoteSdp = payload != null ? payload.sdp : null;
        CallerInfo callerInfo = incomingCallNotification.getCallerInfo();
        this.remoteName = callerInfo != null ? callerInfo.remoteName : null;
        callerInfo = incomingCallNotification.getCallerInfo();
        this.setCallerAddress(callerInfo != null ? callerInfo.callerAddress : null);
        callerInfo = incomingCallNotification.getCallerInfo();
        this.setCalleeAddress(callerInfo != null ? callerInfo.calleeAddress : null);
        payload = incomingCallNotification.getPayload();
        this.bindCallId(payload != null ? payload.callId : null);
        this.buildHeaders(incomingCallNotification);
        // Ringing feedback is sent only for ConfigSource.AUTO; with any other source the
        // constructor sends nothing.
        if(SdkConfig.getInstance().getConfigSource() == ConfigSource.AUTO) {
            sendRingingFeedback();
        }
    }

    /**
     * Uses the headers passed to acceptWithHeaders; accept passes the extraHeaders field built
     * from the notification.
     */
    private static final void acceptCall(boolean withVideo, IncomingCall call, Map extraHeaders) {
        String callType;
        Intrinsics.checkNotNullParameter(call, "this$0");
        callType = (withVideo) ? "Video" : "Audio";
        LogManager.log(LogLevel.TRACE, "IncomingCall", "Accepting call " + callType + " " + call.getCallId());
        // The callCreate metric is stamped when the posted accept runs, before the operation is
        // queued.
        call.onSessionUpdate("callMetric", "callCreate", System.currentTimeMillis());
        OperationBase operation = null;
        // remoteSdp holds the remote offer SDP: null or empty takes the slow-start accept path;
        // otherwise the accept answers that offer.
        if (call.remoteSdp == null || Intrinsics.areEqual(call.remoteSdp,"")){
           operation = new SlowStartCallAcceptOperation(call,extraHeaders,withVideo);
        }else{
            operation = new IncomingCallAcceptRemoteOfferOperation(call,
                    call.remoteSdp, withVideo, extraHeaders);
        }

        call.getCommandQueue().addOperation(operation);
    }

    private static final void ignoreCall(IncomingCall call) {
        Intrinsics.checkNotNullParameter(call, "this$0");
        LogManager.log(LogLevel.TRACE, "IncomingCall", "Ignoring call " + call.getCallId());
        // Ignore is allowed only before answering. Any other state, such as IN_CALL, posts a 4005
        // failure and leaves the call untouched.
        if (call.getState().getState() != CallStatus.INITIAL && call.getState().getState() != CallStatus.RINGING) {
            CallStatus state = call.getState().getState();
            final ErrorInfo error = new ErrorInfo(4005, "ignoreCall is not available in call state: " + state);
            call.getDispatcher().post(() -> IncomingCall.notifyIgnoreFailed(call, error));
        } else {
            // The call is disposed first, as ENDED with code 9903; the listener is told afterwards
            // through a separate post.
            call.disposeCall(new CallState(CallStatus.ENDED, "Ignored by local user", 9903));
            call.getDispatcher().post(() -> IncomingCall.notifyIgnored(call));
        }
    }

    private static final void notifyIgnoreFailed(IncomingCall call, ErrorInfo error) {
        Intrinsics.checkNotNullParameter(call, "this$0");
        Intrinsics.checkNotNullParameter(error, "$error");
        LogManager.log(LogLevel.ERROR, "IncomingCall", "Call ignore Failed");
        CallListener callListener = call.listener;
        if (callListener != null) {
            callListener.onIgnoreFailed(call, error);
        }
    }

    private static final void notifyIgnored(IncomingCall call) {
        Intrinsics.checkNotNullParameter(call, "this$0");
        LogManager.log(LogLevel.TRACE, "IncomingCall", "Call ignore Succeed");
        CallListener callListener = call.listener;
        if (callListener != null) {
            callListener.onIgnoreSucceeded(call);
        }
    }

    private final void buildHeaders(IncomingCallData incomingCallNotification) {
        Map<String, String> fullHeaders = new HashMap<>();
        // The notification's header map must be non-null, since putAll throws on null.
        fullHeaders.putAll(incomingCallNotification.getHeaders());
        CallPayload payload = incomingCallNotification.getPayload();
        if (payload != null) {
            Map<String, String> aggregatedHeaders = payload.getHeaders();
            if (aggregatedHeaders != null) {
                // Payload headers are added second, so on a duplicate key the payload value wins.
                fullHeaders.putAll(aggregatedHeaders);
            }
        }
        // With x-nt-service among the notification headers, the payload headers are left out
        // entirely. Notification {a:1, x-nt-service:s} with payload {a:2, b:3} gives the
        // notification map itself. Without that key the result is {a:2, b:3}.
        extraHeaders = incomingCallNotification.getHeaders().containsKey("x-nt-service") ?
                incomingCallNotification.getHeaders() : fullHeaders;
    }

    private static final void rejectCall(IncomingCall call) {
        Intrinsics.checkNotNullParameter(call, "this$0");
        LogManager.log(LogLevel.TRACE, "IncomingCall", "Rejecting call " + call.getCallId());
        // No state check is made here; the reject is queued as an operation, as accept is.
        IncomingCallRejectOperation operation = new IncomingCallRejectOperation(call);
        call.getCommandQueue().addOperation(operation);
    }

    private final void sendRingingFeedback() {
        ResponseHandler ringingFeedBackCallback = new ResponseHandler(
                "callControlResponse","Ringing Feedback") {

            @Override
            public void onError(ErrorInfo error) {
                // Both outcomes return to the dispatcher before touching the listener, as the
                // ignore results do.
                Dispatcher dispatcher = IncomingCall.this.getDispatcher();
                final IncomingCall call = IncomingCall.this;
                dispatcher.post(() -> notifyRingingFeedbackFailed(error, call));
            }

            @Override
            public void onResponse(RestResponse response) {
                // The ringingFeedBackSent metric is recorded only on a successful response.
                IncomingCall.this.onSessionUpdate("callMetric", "ringingFeedBackSent", System.currentTimeMillis());
                Dispatcher dispatcher = IncomingCall.this.getDispatcher();
                final IncomingCall call = IncomingCall.this;
                dispatcher.post(() -> notifyRingingFeedbackSent(call));
            }

            private static final void notifyRingingFeedbackFailed(ErrorInfo error, IncomingCall call) {
                Intrinsics.checkNotNullParameter(call, "this$0");
                LogManager.log(LogLevel.ERROR, "IncomingCall", "Ringing Feedback request failed. Reason: " + (error != null ? error.getMessage() : null));
                CallListener callListener = call.listener;
                if (callListener != null) {
                    callListener.onRingingFeedbackFailed(call, error);
                }
            }

            private static final void notifyRingingFeedbackSent(IncomingCall call) {
                Intrinsics.checkNotNullParameter(call, "this$0");
                LogManager.log(LogLevel.INFO, "IncomingCall", "Ringing Feedback request sent successfully");
                CallListener callListener = call.listener;
                if (callListener != null) {
                    callListener.onRingingFeedbackSucceeded(call);
                }
            }
        }
        ;

        // With no adapter, no request is made and neither listener callback fires.
        CallAdapter callAdapter = CallAdapterFactory.createAdapter();
        if (callAdapter != null) {
            callAdapter.startRinging(this, ringingFeedBackCallback);
        }
    }

    public final void ignore() {

        getDispatcher().post(() ->IncomingCall.ignoreCall(IncomingCall.this));
    }

    public final void reject() {
       getDispatcher().post(() ->IncomingCall.rejectCall(IncomingCall.this));
    }

    public final void accept(boolean withVideo) {
        // Plain accept sends the headers built from the notification.
        acceptWithHeaders(withVideo, extraHeaders);
    }

    public final void acceptWithHeaders(boolean withVideo, Map<String,String>extraHeaders){
        // withVideo and the header map reference are captured now and used when the posted accept
        // runs on the dispatcher.
        getDispatcher().post(() ->IncomingCall.acceptCall(withVideo,IncomingCall.this,extraHeaders));

    }
    public static final class Companion {
        private Companion() {
        }

    }
}
