/*
 * Builds REST request URLs for anonymous calls and hands each one to a send helper inherited from
 * CallAdapter. Every URL starts from getRestBaseUrl, which puts the configured username under the
 * anonymous path. The call path follows, then, for operations on an existing session,
 * "/callSessions/" and the call or session id. Every URL ends with a tokenrealm query taken from
 * SdkConfig. Start (call-me), audit, end, ICE update, busy, call update and ringing are sent.
 * Accept, session status, join, outgoing and reject only log an error.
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
 * This class describes the anonymous token based network behavior
 */
public final class RegularCallRequestAdapter extends CallAdapter {

    /**
     * Used only by the over-length warning in endCall; the unsupported operations log under their
     * own request names instead.
     */
    private final String logTag;
    /**
     * Created once when the class loads; the Companion holder has no members.
     */
    public static final Companion COMPANION = new Companion(null);

    public RegularCallRequestAdapter() {

        logTag = "SPiDRRegularRequestAdapter";
    }

    @Override
    public void sendAcceptCall(IncomingCall incomingCall, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        // No request is built and responseHandler is not called, so a caller waiting on that
        // handler gets no callback; the other unsupported operations here behave the same way.
        LogManager.log(LogLevel.ERROR, "sendAcceptCallRequest", "anonymous call does not supported on Anonymous");
    }

    @Override
    public void sendCallMe(AnonymousCall anonymousCall, String sdp, ResponseHandler responseHandler) {
        // A call-me request targets the call path itself, with only the realm query and no
        // "/callSessions/<id>" segment, because the session does not exist yet.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        // A null anonymousCall is not rejected here: null callerId and sessionId are passed on to
        // sendCallStart.
        String callerId = anonymousCall != null ? anonymousCall.getFromAddress() : null;
        String sessionId = anonymousCall != null ? anonymousCall.getSessionId() : null;
        sendCallStart(baseUrl.toString(), callerId, sessionId, sdp, responseHandler);
    }

    @Override
    public void sendCallAudit(AbstractCall call, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder stringBuilder = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        // The label is passed through to sendAudit unchanged; the token-based adapter passes a
        // different one for the same operation.
        sendAudit("callMeRequest", stringBuilder.toString(), responseHandler);
    }

    @Override
    public void endCall(AbstractCall call, ResponseHandler responseHandler, String reasonText) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        // The realm parameter has already opened the query with "?", so reasonText must be joined
        // with "&".
        if (reasonText != null) {
            // Encoding keeps spaces, "&" and "=" in the reason from splitting the query; for
            // example "no answer" becomes "no+answer".
            baseUrl.append("&reasonText=").append(URLEncoder.encode(reasonText));
            // The check counts characters of the raw text, not the encoded form. It only warns:
            // the full text is still sent.
            if (reasonText.length() > 600) {
                LogManager.log(LogLevel.WARNING, logTag, "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
            }
        }
        sendDeleteRequest(baseUrl.toString(), responseHandler);
    }

    @Override
    public void getSessionStatus(String sessionId, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendGetSessionStatusRequest", "anonymous call does not supported on Anonymous");
    }

    @Override
    public void updateIceCandidate(String sessionId, ArrayList<JSONObject> iceCandidates, ResponseHandler responseHandler) {
        // Takes the session id directly rather than reading it from a call object, so the caller
        // chooses which session the candidates belong to.
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(sessionId).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        sendIceCandidates("updateIceCandidate", baseUrl.toString(), iceCandidates, responseHandler);
    }

    @Override
    public void joinCall(ThreeWayCall call, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendJoinCallRequest", "anonymous call does not supported on Anonymous");
    }

    @Override
    public void outgoingCall(OutgoingCall outgoingCall, String sdp, Map<String, String> extraHeaders, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendOutGoingCallRequest", "anonymous call does not supported on Anonymous");
    }

    @Override
    public void rejectCall(IncomingCall incomingCall, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendRejectCallRequest", "anonymous call does not supported on Anonymous");
    }

    @Override
    public void respondBusy(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        // Busy responses go to the same session URL as update and ringing; only the send helper
        // differs.
        sendBusyResponse(baseUrl.toString(), sdp, responseHandler);
    }

    @Override
    public void respondCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        // respondCallUpdate and startCallUpdate build the same URL and differ only in the label
        // given to sendCallUpdate. A null call passes null extraInfo.
        sendCallUpdate("respondCallUpdate", baseUrl.toString(), sdp, (call != null ? call.extraInfo : null), responseHandler);
    }

    @Override
    public void startRinging(IncomingCall incomingCall, ResponseHandler responseHandler) {
        String call_id = (incomingCall != null ? incomingCall.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        sendRinging(baseUrl.toString(), responseHandler);
    }

    @Override
    public void startCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String call_id = (call != null ? call.getCallId() : null);
        StringBuilder baseUrl = new StringBuilder(getRestBaseUrl()).append(CallManager.callPaths.getCallPath()).append("/callSessions/").append(call_id).append("?tokenrealm=").append(SdkConfig.getInstance().getRealm());
        sendCallUpdate("startCallUpdate", baseUrl.toString(), sdp, (call != null ? call.extraInfo : null), responseHandler);
    }

    /**
     * The address and port are joined with no separator added, so any ":" between them must come
     * from the ClientInfo values. SdkConfig and ClientInfo are read on every call, so a changed
     * username or server applies to the next request.
     */
    protected String getRestBaseUrl() {
        StringBuilder stringBuilder = new StringBuilder(ClientInfo.getServerAddress()).append(ClientInfo.getServerPort()).append("/rest/version/1/anonymous").append("/").append(SdkConfig.getInstance().getUsername());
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
