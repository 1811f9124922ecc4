/*
 * Gives call adapters a shared set of protected final helpers that turn call data into JSON
 * request bodies and send them through the RestManager singleton, plus the abstract operations
 * each auth mode implements. A subclass method builds the target URL and picks a helper. The
 * helper assembles an inner object, nests it under a request key such as callControlRequest, gets
 * a request from RestRequestFactory and executes it with the caller's ResponseHandler. Helpers
 * keep no fields and read shared state only from the SdkConfig and AnonymousModeHolder singletons,
 * at the moment of sending.
 */
package app.call.adapter;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.call.AuthMode;
import sdk.call.EarlyMediaMode;
import sdk.call.ErrorInfo;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import app.errors.CodedException;

import app.rest.ResponseHandler;
import app.rest.RestDeleteRequest;
import app.rest.RestGetRequest;
import app.rest.RestUtils;
import app.rest.RestManager;
import app.rest.RestPostRequest;
import app.rest.RestPutRequest;
import app.rest.RestRequestFactory;

import app.call.AbstractCall;
import app.call.AnonymousCall;
import app.call.IncomingCall;
import app.call.OutgoingCall;
import app.call.ThreeWayCall;

import app.config.AnonymousModeHolder;

// Protected helper functions consumed by subclasses:
//
// HTTP REST layer (direct REST calls via RestManager singleton):
//   sendCallStart()        → POST   [callStart]
//   sendAudit()            → PUT    [audit]
//   sendCallAnswer()       → PUT    [callAnswer]
//   sendDeleteRequest()    → DELETE callSession (end call)
//   sendGetRequest()       → GET    callSession/{cid}
//   sendIceCandidates()    → PUT    [updateIceCandidate]
//   sendJoinCall()         → POST   [join]  (3-way conference)
//   sendOutgoingCall()     → POST   [callStart] (outgoing call)
//   sendRejectCall()       → POST   reject    (calldisposition)
//   sendBusyResponse()     → PUT    respondCallUpdate (491)
//   sendCallUpdate()       → PUT    [type] (startCallUpdate/respondCallUpdate)
//   sendRinging()          → PUT    ringing
//
// Errors while building a request are reported to the handler with code 4006.

public abstract class CallAdapter {

    // ── HTTP REST protected helpers ───────────────────────────────────────────

    protected final void sendCallStart(String path, String from, String to,
                                       String sdp, ResponseHandler handler) {
        // jIn holds the call fields and jObject nests it under callMeRequest. org.json drops a key
        // whose value is put as null, so a null sdp leaves the sdp key out instead of sending JSON
        // null.
        JSONObject jObject   = new JSONObject();
        JSONObject jIn       = new JSONObject();
        try {
            jIn.put("type", "callStart");
            jIn.put("from", from);
            jIn.put("to",   to);
            jIn.put("sdp",  sdp);
            // notifyChannelId is the SdkConfig session name as it stands when this method runs.
            jIn.put("notifyChannelId", SdkConfig.getInstance().getSessionName());
            jObject.put("callMeRequest", jIn);
            RestPostRequest req = RestRequestFactory.obtainPostRequest(jObject, path);
            // If the factory returns no request or handler is null, nothing is sent and no error
            // is reported; a null RestManager instance is just as silent. The other body-sending
            // helpers below follow the same rule.
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePost(req, handler);
            }
        } catch (Exception e) {
            // Any exception from building the JSON or from obtaining and executing the request
            // becomes ErrorInfo code 4006 with the exception's message; with a null handler the
            // failure is dropped.
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendAudit(String requestKey, String path, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            jIn.put("type", "audit");
            // A null key leaves the outer object empty, and a PUT with body {} is still sent.
            if (requestKey != null) jObject.put(requestKey, jIn);
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            // A CodedException keeps its own code in the ErrorInfo; every other exception maps to
            // 4006, the code every other helper here reports.
            if (e instanceof CodedException) {
                if (handler != null) handler.onError(
                        new ErrorInfo(((CodedException) e).getCode(), e.getMessage()));
            } else {
                if (handler != null) handler.onError(
                        new ErrorInfo(4006, e.getMessage()));
            }
        }
    }

    /**
     * Builds a callAnswer body with the answering SDP and optional custom parameters and PUTs it
     * to the session path the caller supplies.
     */
    protected final void sendCallAnswer(String path, IncomingCall call, String sdp,
                                        Map<String, String> customParams, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            jIn.put("sdp",  sdp);
            jIn.put("type", "callAnswer");
            if (customParams != null) {
                // Each map entry becomes an object {"name": key, "value": value}, in the map's
                // iteration order; for example {"k": "v"} yields [{"name":"k","value":"v"}]. An
                // empty map still writes an empty customParameters array, while a null map leaves
                // the key out. The same conversion is repeated in sendJoinCall, sendOutgoingCall
                // and sendCallUpdate.
                JSONArray arr = new JSONArray();
                for (String key : customParams.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("name",  key);
                    obj.put("value", customParams.get(key));
                    arr.put(obj);
                }
                jIn.put("customParameters", arr);
            }
            // Answer, ICE, join, outgoing, busy and ringing bodies all nest under
            // callControlRequest. Only sendCallStart, sendAudit, sendRejectCall and sendCallUpdate
            // may use another key.
            jObject.put("callControlRequest", jIn);
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendDeleteRequest(String path, ResponseHandler handler) {
        try {
            RestDeleteRequest req = RestRequestFactory.obtainDeleteRequest(path);
            // Unlike the body-carrying helpers, the DELETE is executed even when handler is null,
            // because only the request is checked.
            if (req != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executeDelete(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendGetRequest(String path, ResponseHandler handler) {
        // The GET carries no body, only the factory's request params and the default headers from
        // RestUtils, and it is executed whatever the handler is.
        RestGetRequest req = new RestGetRequest(RestRequestFactory.obtainRequestParams(), RestUtils.defaultHeaders(), path);
        try {
            RestManager rm = RestManager.Companion.getInstance();
            if (rm != null) rm.executeGet(req, handler);
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendIceCandidates(String type, String path,
                                           ArrayList<JSONObject> iceCandidates,
                                           ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            jIn.put("type", type);
            JSONArray arr = new JSONArray();
            // A null list still sends an empty iceCandidates array; each candidate object is added
            // as given, in list order. The type value comes from the caller, for example
            // updateIceCandidate.
            if (iceCandidates != null)
                for (JSONObject jo : iceCandidates) arr.put(jo);
            jIn.put("iceCandidates", arr);
            jObject.put("callControlRequest", jIn);
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendJoinCall(String path, ThreeWayCall threeWayCall, String sdp,
                                      Map<String, String> customParams, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            // Session data comes from the three-way call's first and second calls; with a null
            // threeWayCall both values are null, so org.json leaves both keys out.
            jIn.put("firstSessionData",  threeWayCall != null ? threeWayCall.getFirstCall()  : null);
            jIn.put("secondSessionData", threeWayCall != null ? threeWayCall.getSecondCall() : null);
            jIn.put("sdp",  sdp);
            jIn.put("type", "join");
            if (customParams != null) {
                JSONArray arr = new JSONArray();
                for (String key : customParams.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("name",  key);
                    obj.put("value", customParams.get(key));
                    arr.put(obj);
                }
                jIn.put("customParameters", arr);
            }
            jObject.put("callControlRequest", jIn);
            RestPostRequest req = RestRequestFactory.obtainPostRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePost(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendOutgoingCall(String path, OutgoingCall call, String sdp,
                                          Map<String, String> customParams, ResponseHandler handler) {
        // The callee is wrapped in angle brackets as "<sip:" + to address + ">", unlike the bare
        // sip: form AnonymousCallAdapter passes to sendCallStart.
        String to = "<sip:" + (call != null ? call.getToAddress() : null) + ">";
        String from;
        // With a from address, that address is the display part and the SDK username is the URI:
        // from address "ext1" and username "u1" give "ext1<sip:u1>".
        if (call != null && call.getFromAddress() != null) {
            from = call.getFromAddress() + "<sip:" + SdkConfig.getInstance().getUsername() + ">";
        } else {
            // Without a from address, a non-null remote name is placed before a fixed anonymous
            // SIP URI; with no remote name the URI stands alone.
            from = (call != null && call.remoteName != null ? call.remoteName : null) != null
                ? call.remoteName + "<sip:anonymous@invalid.net>"
                : "<sip:anonymous@invalid.net>";
        }
        try {
            JSONObject jIn = new JSONObject();
            jIn.put("type", "callStart");
            jIn.put("from", from);
            jIn.put("to",   to);
            if (customParams != null) {
                JSONArray arr = new JSONArray();
                for (String key : customParams.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("name",  key);
                    obj.put("value", customParams.get(key));
                    arr.put(obj);
                }
                jIn.put("customParameters", arr);
            }
            jIn.put("sdp", sdp);
            // supported always holds exactly one entry, the string form of
            // EarlyMediaMode.EARLY_MEDIA.
            List<String> supportedList = new ArrayList<>();
            supportedList.add(EarlyMediaMode.EARLY_MEDIA.toString());
            jIn.put("supported", new JSONArray(supportedList));
            JSONObject jObject = new JSONObject();
            jObject.put("callControlRequest", jIn);
            RestPostRequest req = RestRequestFactory.obtainPostRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePost(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendRejectCall(String path, IncomingCall call, ResponseHandler handler) {
        try {
            JSONObject jIn     = new JSONObject();
            JSONObject jObject = new JSONObject();
            jIn.put("action", "reject");
            // Rejection uses a disposition body rather than callControlRequest: action reject plus
            // the call id as sessionData, so the URL does not have to name the session.
            jIn.put("sessionData", call != null ? call.getCallId() : null);
            jObject.put("callDispositionRequest", jIn);
            RestPostRequest req = RestRequestFactory.obtainPostRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePost(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendBusyResponse(String path, String sdp, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            jIn.put("type",       "respondCallUpdate");
            // statusCode is sent as the string "491", not as a number.
            jIn.put("statusCode", "491");
            jIn.put("sdp",        sdp);
            jObject.put("callControlRequest", jIn);
            // The whole body, SDP included, is logged at TRACE before the request is obtained, so
            // it is logged even if sending then fails.
            LogManager.log(LogLevel.TRACE, "RejectRequest", jObject.toString());
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    /**
     * type is the caller's string; the adapters shown pass startCallUpdate or respondCallUpdate,
     * with customParams taken from the call's extraInfo.
     */
    protected final void sendCallUpdate(String type, String path, String sdp,
                                        Map<String, String> customParams, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            jIn.put("type", type);
            jIn.put("sdp",  sdp);
            if (customParams != null) {
                JSONArray arr = new JSONArray();
                for (String key : customParams.keySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("name",  key);
                    obj.put("value", customParams.get(key));
                    arr.put(obj);
                }
                jIn.put("customParameters", arr);
            }
            // The wrapper key follows the auth mode held when the update is sent.
            // REGULAR_ANONYMOUS or TOKEN_BASED_ANONYMOUS give callMeRequest, while NORMAL,
            // HMAC_TOKEN_BASED_AUTH or a null mode give callControlRequest.
            String reqKey = (AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.REGULAR_ANONYMOUS
                || AnonymousModeHolder.getInstance().getAuthMode() == AuthMode.TOKEN_BASED_ANONYMOUS)
                ? "callMeRequest" : "callControlRequest";
            jObject.put(reqKey, jIn);
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    protected final void sendRinging(String path, ResponseHandler handler) {
        try {
            JSONObject jObject = new JSONObject();
            JSONObject jIn     = new JSONObject();
            // The ringing body holds only its type; the session is identified by the path alone.
            jIn.put("type", "ringing");
            jObject.put("callControlRequest", jIn);
            RestPutRequest req = RestRequestFactory.obtainPutRequest(jObject, path);
            if (req != null && handler != null) {
                RestManager rm = RestManager.Companion.getInstance();
                if (rm != null) rm.executePut(req, handler);
            }
        } catch (Exception e) {
            ErrorInfo info = new ErrorInfo(4006, e.getMessage());
            if (handler != null) handler.onError(info);
        }
    }

    // ── Abstract public REST methods ──────────────────────────────────────────

    public abstract void sendAcceptCall(IncomingCall call, String sdp,
                                        Map<String, String> customParams, ResponseHandler handler);
    /**
     * In AnonymousCallAdapter and RegularCallAdapter, each of these operations builds its URL from
     * getBaseUrl and hands it to one helper above. Where the mode lacks an operation, it only logs
     * or does nothing.
     */
    public abstract void sendCallMe(AnonymousCall call, String sdp, ResponseHandler handler);
    public abstract void sendCallAudit(AbstractCall call, ResponseHandler handler);
    public abstract void endCall(AbstractCall call, ResponseHandler handler, String reason);
    public abstract void getSessionStatus(String cid, ResponseHandler handler);
    public abstract void updateIceCandidate(String cid, ArrayList<JSONObject> iceCandidates,
                                            ResponseHandler handler);
    public abstract void joinCall(ThreeWayCall threeWayCall, String sdp,
                                  Map<String, String> customParams, ResponseHandler handler);
    public abstract void outgoingCall(OutgoingCall call, String sdp,
                                      Map<String, String> customParams, ResponseHandler handler);
    public abstract void rejectCall(IncomingCall call, ResponseHandler handler);
    public abstract void respondBusy(AbstractCall call, String sdp, ResponseHandler handler);
    public abstract void respondCallUpdate(AbstractCall call, String sdp, ResponseHandler handler);
    public abstract void startRinging(IncomingCall call, ResponseHandler handler);
    public abstract void startCallUpdate(AbstractCall call, String sdp, ResponseHandler handler);
}
