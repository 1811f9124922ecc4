/*
 * Builds REST request URLs for user token based calls and passes each one to a send helper
 * inherited from CallAdapter. getRestBaseUrl puts the configured username under the user path.
 * Unlike the anonymous adapter, no realm query is added. Accept, join, outgoing call and reject
 * are sent here. Call-me does nothing, and session status only logs an error. Operations on an
 * existing session target "/callSessions/<call id>" under the call path.
 */
package app.call.adapter;

import com.ixroto.mobile.api.utilities.LogManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import app.config.ClientInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.rest.ResponseHandler;

import app.call.AbstractCall;
import app.call.AnonymousCall;
import app.call.CallManager;
import app.call.IncomingCall;
import app.call.OutgoingCall;
import app.call.ThreeWayCall;

/**
 * This class describes the token based network behavior
 */
public final class TokenCallRequestAdapter extends CallAdapter {


    /**
     * Used only by the over-length warning in endCall.
     */
    private final String logTag;

    /**
     * Created once when the class loads; the Companion holder has no members.
     */
    public static final Companion COMPANION = new Companion(null);

    public TokenCallRequestAdapter() {

        logTag = "SPİDRTokenBasedRequestAdapter";

    }

    @Override
    public void sendAcceptCall(IncomingCall incomingCall, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        String call_id = (incomingCall != null ? incomingCall.getCallId() : null);
        // The answer targets the incoming call's session. The call object, SDP and extra headers
        // all go to sendCallAnswer, which builds the request body.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        sendCallAnswer(baseUrl.toString(), incomingCall, sdp, extraHeaders, responseHandler);
    }

    @Override
    public void sendCallMe(AnonymousCall anonymousCall, String sdp, ResponseHandler responseHandler) {
        // not supported by token based calls
    }

    @Override
    public void sendCallAudit(AbstractCall call, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        // The label is passed through to sendAudit; the anonymous adapter passes a different one
        // for the same operation.
        sendAudit("callControlRequest", baseUrl.toString(), responseHandler);
    }

    @Override
    public void endCall(AbstractCall call, ResponseHandler responseHandler, String reasonText) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        if (reasonText != null) {
            // With no other query parameters on this URL, reasonText opens the query with "?".
            // Encoding keeps characters such as spaces and "&" from breaking it; for example "no
            // answer" becomes "no+answer".
            baseUrl.append("?reasonText=").append(URLEncoder.encode(reasonText));
            // The limit counts raw characters, not the encoded form. It only warns: the full text
            // is still sent.
            if (reasonText.length() > 600) {
                LogManager.log(LogLevel.WARNING, logTag, "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
            }
        }
        sendDeleteRequest(baseUrl.toString(), responseHandler);

    }

    @Override
    public void getSessionStatus(String sessionId, ResponseHandler responseHandler) {
        // Only logs; no request is made and responseHandler is not called.
        LogManager.log(LogLevel.ERROR, "sendGetSessionStatusRequest", "not supported");
    }

    @Override
    public void updateIceCandidate(String sessionId, ArrayList<JSONObject> iceCandidates, ResponseHandler responseHandler) {
        // The session id is given by the caller rather than read from a call object.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(sessionId);
        sendIceCandidates("updateIceCandidate", baseUrl.toString(), iceCandidates, responseHandler);
    }

    @Override
    public void joinCall(ThreeWayCall call, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        // Join and outgoing requests target the call path without a session segment, since they
        // create a new session; the call object, SDP and headers go to the helper.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath());
        sendJoinCall(baseUrl.toString(), call, sdp, extraHeaders, responseHandler);
    }

    @Override
    public void outgoingCall(OutgoingCall outgoingCall, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath());
        sendOutgoingCall(baseUrl.toString(), outgoingCall, sdp, extraHeaders, responseHandler);
    }

    @Override
    public void rejectCall(IncomingCall incomingCall, ResponseHandler responseHandler) {
        // Reject is sent to "/calldisposition" directly under the user base URL, outside the call
        // path, so it does not use the call id in the URL.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append("/calldisposition");
        sendRejectCall(baseUrl.toString(), incomingCall, responseHandler);
    }

    @Override
    public void respondBusy(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        // The busy response goes to the same session URL as ringing and call updates; only the
        // helper differs.
        sendBusyResponse(baseUrl.toString(), sdp, responseHandler);
    }

    @Override
    public void respondCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        // Both call-update methods share this URL and differ only in the label passed to
        // sendCallUpdate. A null call passes null extraInfo.
        sendCallUpdate("respondCallUpdate", baseUrl.toString(), sdp, (call != null ? call.extraInfo : null), responseHandler);
    }

    @Override
    public void startRinging(IncomingCall incomingCall, ResponseHandler responseHandler) {
        String call_id = (incomingCall != null ? incomingCall.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        sendRinging(baseUrl.toString(), responseHandler);
    }

    @Override
    public void startCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id);
        sendCallUpdate("startCallUpdate", baseUrl.toString(), sdp, (call != null ? call.extraInfo : null), responseHandler);
    }

    protected String getRestBaseUrl() {
        // The address and port are joined with no separator added, and the username follows
        // "/user/". The values are read again on every call.
        StringBuilder stringBuilder = new StringBuilder(ClientInfo.getServerAddress()).append(ClientInfo.getServerPort()).append("/rest/version/1/user/").append(SdkConfig.getInstance().getUsername());
        return stringBuilder.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; it only selects this public constructor, which delegates
         * to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
