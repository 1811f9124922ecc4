/*
 * Maps call operations for the regular anonymous auth mode onto REST requests under a per-username
 * anonymous base URL. Each supported method builds its path on every invocation from getBaseUrl,
 * CallManager.callPaths.getCallPath() and, for an existing session, "/callSessions/" plus the call
 * id. It then passes that path to a protected CallAdapter helper, which builds the JSON body and
 * sends it with the given ResponseHandler.
 */
package app.call.adapter;

import com.ixroto.mobile.api.utilities.LogManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.call.AbstractCall;
import app.call.AnonymousCall;
import app.call.CallManager;
import app.call.IncomingCall;
import app.call.OutgoingCall;
import app.call.ThreeWayCall;
import app.rest.ResponseHandler;

import app.config.ClientInfo;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

// AUTH_MODE = REGULAR_ANONYMOUS.
//
// sendCallMe → POST callStart
// sendAcceptCall, getSessionStatus, joinCall, outgoingCall and rejectCall
// are not supported in this mode and only log an ERROR.

public final class AnonymousCallAdapter extends CallAdapter {
    /**
     * Holds one Companion instance; the nested class has no fields or methods, and its public
     * constructor taking Kotlin's DefaultConstructorMarker only delegates to the private one.
     */
    public static final Companion companion = new Companion(null);
    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker defaultConstructorMarker) { this(); }
    }

    // Not supported
    @Override
    public void sendAcceptCall(IncomingCall incomingCall, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        // Logging is the only effect, so responseHandler gets neither a success nor an error
        // callback; the same holds for every unsupported method here.
        LogManager.log(LogLevel.ERROR, "sendAcceptCallRequest",
                "anonymous call does not supported on Anonymous");
    }

    // callStart POST
    @Override
    public void sendCallMe(AnonymousCall call, String sdp, ResponseHandler responseHandler) {
        // from is the remote name followed by the from address as a SIP URI in angle brackets, and
        // to is "sip:" plus the to address with no brackets. For example, remote name "guest",
        // from "F" and to "T" give "guest<sip:F>" and "sip:T". The POST targets the call path
        // itself, with no session id.
        sendCallStart(getBaseUrl() + CallManager.callPaths.getCallPath(),
                (call != null ? call.remoteName : null) + "<sip:" + (call != null ? call.getFromAddress() : null) + ">",
                "sip:" + (call != null ? call.getToAddress() : null),
                sdp, responseHandler);
    }

    // callMeRequest audit
    @Override
    public void sendCallAudit(AbstractCall call, ResponseHandler responseHandler) {
        // The audit body nests under callMeRequest, where RegularCallAdapter uses
        // callControlRequest, and is PUT to this call's session URL.
        sendAudit("callMeRequest",
                getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                        (call != null ? call.getCallId() : null), responseHandler);
    }

    @Override
    public void endCall(AbstractCall call, ResponseHandler responseHandler, String reason) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (call != null ? call.getCallId() : null);
        // A null reason sends the DELETE with no query string at all.
        if (reason != null) {
            // The one-argument URLEncoder.encode uses the platform default charset and form
            // encoding, so spaces become '+': reason "user left" appends "?reasonText=user+left".
            String encoded = URLEncoder.encode(reason);
            path = path + "?reasonText=" + encoded;
            // The check only logs a warning; the full reason is still appended and sent.
            if (reason.length() > 600) {
                LogManager.log(LogLevel.WARNING, "SPiDRRegularRequestAdapter",
                        "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
            }
        }
        sendDeleteRequest(path, responseHandler);
    }

    // Not supported
    @Override
    public void getSessionStatus(String cid, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendGetSessionStatusRequest",
                "anonymous call does not supported on Anonymous");
    }

    @Override
    public void updateIceCandidate(String cid, ArrayList<JSONObject> iceCandidates, ResponseHandler responseHandler) {
        // Takes the session id as cid directly rather than from a call object, so the caller
        // supplies it.
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" + cid;
        sendIceCandidates("updateIceCandidate", path, iceCandidates, responseHandler);
    }

    // Not supported
    @Override
    public void joinCall(ThreeWayCall threeWayCall, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendJoinCallRequest",
                "anonymous call does not supported on Anonymous");
    }

    // Not supported
    @Override
    public void outgoingCall(OutgoingCall call, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendOutGoingCallRequest",
                "anonymous call does not supported on Anonymous");
    }

    // Not supported
    @Override
    public void rejectCall(IncomingCall incomingCall, ResponseHandler responseHandler) {
        LogManager.log(LogLevel.ERROR, "sendRejectCallRequest",
                "anonymous call does not supported on Anonymous");
    }

    @Override
    public void respondBusy(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (call != null ? call.getCallId() : null);
        sendBusyResponse(path, sdp, responseHandler);
    }

    @Override
    public void respondCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (call != null ? call.getCallId() : null);
        // The call's extraInfo goes out as customParameters, or is left out when the call is null.
        // While AnonymousModeHolder reports an anonymous mode, sendCallUpdate nests the body under
        // callMeRequest rather than callControlRequest.
        sendCallUpdate("respondCallUpdate", path, sdp, call != null ? call.extraInfo : null, responseHandler);
    }

    @Override
    public void startRinging(IncomingCall incomingCall, ResponseHandler responseHandler) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (incomingCall != null ? incomingCall.getCallId() : null);
        sendRinging(path, responseHandler);
    }

    @Override
    public void startCallUpdate(AbstractCall call, String sdp, ResponseHandler responseHandler) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (call != null ? call.getCallId() : null);
        // Same path and body as respondCallUpdate, differing only in the type field.
        sendCallUpdate("startCallUpdate", path, sdp, call != null ? call.extraInfo : null, responseHandler);
    }

    /**
     * Rebuilt on every request from ClientInfo and SdkConfig, so a changed host or username
     * applies to the next call. No separator is added between protocol and host, so the protocol
     * value has to carry it.
     */
    protected String getBaseUrl() {
        return ClientInfo.getProtocol() + ClientInfo.getServerHost()
                + "/rest/version/1/anonymous/" + SdkConfig.getInstance().getUsername();
    }
}
