/*
 * Maps each call operation for the normal user auth mode onto a REST request under a per-username
 * user base URL. Every method builds its path on each invocation from getBaseUrl,
 * CallManager.callPaths.getCallPath() and, for an existing session, "/callSessions/" plus the call
 * id. It then delegates body building and sending to a protected CallAdapter helper. Apart from
 * sendCallMe, each operation here sends a request.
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

// AUTH_MODE = NORMAL.
//
//   rejectCall  → POST {base}/calldisposition (NOT the callSessions URL)
//   sendCallMe  → no-op
//
// URL base: ClientInfo.getProtocol() + ClientInfo.getServerHost() + "/rest/version/1/user/" + username

public final class RegularCallAdapter extends CallAdapter {
    /**
     * Holds one Companion instance; the nested class holds no state or methods.
     */
    public static final Companion companion = new Companion(null);
    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker defaultConstructorMarker) { this(); }
    }

    /**
     * Log tag for this class's INFO and WARNING messages.
     */
    private final String tag = "SPiDRRegularRequestAdapter";

    @Override
    public void sendAcceptCall(IncomingCall incomingCall, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        // Answers by PUTting a callAnswer body with the SDP and custom parameters to the incoming
        // call's session URL.
        sendCallAnswer(
                getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" + (incomingCall != null ? incomingCall.getCallId() : null),
                incomingCall, sdp, customParams, responseHandler);
    }

    // No-op in this mode
    @Override
    public void sendCallMe(AnonymousCall call, String sdp, ResponseHandler responseHandler) {
    }

    @Override
    public void sendCallAudit(AbstractCall call, ResponseHandler responseHandler) {
        // Nests the audit body under callControlRequest, where the anonymous adapter uses
        // callMeRequest.
        sendAudit("callControlRequest",
                getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                        (call != null ? call.getCallId() : null), responseHandler);
    }

    @Override
    public void endCall(AbstractCall call, ResponseHandler responseHandler, String reason) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" +
                (call != null ? call.getCallId() : null);
        // Without a reason, the DELETE carries no query. With one, the URL-encoded text is
        // appended, so "bye now" gives "?reasonText=bye+now".
        if (reason != null) {
            String encoded = URLEncoder.encode(reason);
            path = path + "?reasonText=" + encoded;
            // A reason over 600 characters only triggers a warning; it is still sent in full.
            if (reason.length() > 600) {
                LogManager.log(LogLevel.WARNING, tag,
                        "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
            }
        }
        sendDeleteRequest(path, responseHandler);
    }

    @Override
    public void getSessionStatus(String cid, ResponseHandler responseHandler) {
        // The full path is logged at INFO before the GET, which has no body and is sent even with
        // a null handler.
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" + cid;
        LogManager.log(LogLevel.INFO, tag, "ServiceUrlSuffix :" + path);
        super.sendGetRequest(path, responseHandler);
    }

    @Override
    public void updateIceCandidate(String cid, ArrayList<JSONObject> iceCandidates, ResponseHandler responseHandler) {
        String path = getBaseUrl() + CallManager.callPaths.getCallPath() + "/callSessions/" + cid;
        sendIceCandidates("updateIceCandidate", path, iceCandidates, responseHandler);
    }

    @Override
    public void joinCall(ThreeWayCall threeWayCall, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        // Join POSTs to the call path with no session id; sendJoinCall names the two sessions
        // being joined in the body.
        sendJoinCall(getBaseUrl() + CallManager.callPaths.getCallPath(),
                threeWayCall, sdp, customParams, responseHandler);
    }

    @Override
    public void outgoingCall(OutgoingCall call, String sdp, Map<String, String> customParams, ResponseHandler responseHandler) {
        // Also POSTs to the call path with no session id; sendOutgoingCall builds from out of the
        // call's from address and the SdkConfig username.
        sendOutgoingCall(getBaseUrl() + CallManager.callPaths.getCallPath(),
                call, sdp, customParams, responseHandler);
    }

    @Override
    public void rejectCall(IncomingCall incomingCall, ResponseHandler responseHandler) {
        // Rejection posts to the base URL plus "/calldisposition", leaving out the call path; the
        // call id travels in the body as sessionData.
        sendRejectCall(getBaseUrl() + "/calldisposition", incomingCall, responseHandler);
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
        // The body key is decided by AnonymousModeHolder at send time, giving callControlRequest
        // under NORMAL. The call's extraInfo becomes customParameters when present.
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
        sendCallUpdate("startCallUpdate", path, sdp, call != null ? call.extraInfo : null, responseHandler);
    }

    /**
     * Same form as the anonymous base URL but with a user segment, protocol + host +
     * "/rest/version/1/user/" + username, recomputed for each request.
     */
    protected String getBaseUrl() {
        return ClientInfo.getProtocol() + ClientInfo.getServerHost()
                + "/rest/version/1/user/" + SdkConfig.getInstance().getUsername();
    }
}
