/*
 * Stand-in for the calling service's server (replacement, see README): the call-session REST
 * requests (callStart, join, ringing, callAnswer, startCallUpdate, respondCallUpdate, audit,
 * updateIceCandidate, status, end, reject) routed between subscribers and far-end lines.
 * Notifications a request causes go out after its reply.
 */
package callserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallControl {
  private static final String SERVICE = "callControlResponse";

  final CallServer server;
  private final Map<String, Session.Party> parties = new HashMap<>();   // subscriber sides by call id
  private final Map<String, Line> lines = new HashMap<>();
  private final Map<String, String> sdps = new HashMap<>();             // SDP fetched by URL
  private int nextPort = 40000;

  CallControl(CallServer server) {
    this.server = server;
  }

  synchronized Line line(String number) {
    return lines.computeIfAbsent(localPart(number), n -> new Line(this, n, false));
  }

  synchronized Session session(String id) {
    Session.Party p = parties.get(id);
    return p != null ? p.session : null;
  }

  synchronized boolean forget(String id) {
    Session.Party p = parties.remove(id);
    if (p == null) return false;
    if (p.session != null) {
      parties.remove(p.session.other(p).id);
      p.session.forgotten();
      notifyAll();
    }
    return true;
  }

  synchronized String storeSdp(String sdp) {
    String id = CallServer.newId();
    sdps.put(id, sdp);
    return id;
  }

  synchronized CallServer.Reply sdpByUrl(String id) {
    String sdp = sdps.get(id);
    if (sdp == null) return CallServer.reply("eventDataResponse", 42, "description", "No SDP at " + id);
    return CallServer.reply("eventDataResponse", 0, "sdp", sdp);
  }

  synchronized Session callFromLine(Line line, String user, boolean withOffer) {
    if (!server.hasAccount(user)) throw new IllegalArgumentException("no account " + user);
    Session.Party from = new Session.Party(line, port());
    Session session = new Session(this, from, subscriber(user, user));
    session.offer(from, withOffer ? Sdp.offer(line.codecs, false, from.endpoint) : "", true);
    return session;
  }

  private Session.Party subscriber(String user, String name) {
    Session.Party p = new Session.Party(user, name, CallServer.newId());
    parties.put(p.id, p);
    return p;
  }

  private int port() {
    nextPort += 2;
    return nextPort;
  }

  /** "Desk<sip:u1@host>" -> "u1@host". */
  private static String address(String uri) {
    String a = uri.contains("<") ? uri.substring(uri.indexOf('<') + 1, uri.lastIndexOf('>')) : uri.trim();
    return a.replaceFirst("^(sip|sips|tel):", "");
  }

  private static String localPart(String address) {
    int at = address.indexOf('@');
    return at < 0 ? address : address.substring(0, at);
  }

  /** Requests under /rest/version/1/user/{user}: rest is what follows the user. */
  synchronized CallServer.Reply handle(CallServer.Request r, String rest) {
    if (rest.equals("/calldisposition")) return disposition(r);
    int at = rest.indexOf("/callSessions/");
    if (at < 0) {
      if (!r.method.equals("POST")) return CallServer.reply(SERVICE, 405, "description", r.method + " is not allowed here");
      JSONObject request = r.body.optJSONObject("callControlRequest");
      String type = request != null ? request.optString("type") : "";
      if (type.equals("callStart")) return start(r, request);
      if (type.equals("join")) return join(r, request);
      return CallServer.reply(SERVICE, 400, "description", "Unknown call request type '" + type + "'");
    }
    String id = rest.substring(at + "/callSessions/".length());
    Session.Party p = parties.get(id);
    if (p == null || !p.user.equals(r.user)) return CallServer.reply(SERVICE, 42, "description", "Session " + id + " does not exist");
    Session s = p.session;
    if (r.method.equals("DELETE")) {
      if (s == null || s.ended()) {
        parties.remove(id);
      } else {
        String reason = r.param("reasonText");
        boolean cancel = p == s.caller && !s.getState().equals("ANSWERED");
        r.after.add(() -> {
          synchronized (this) {
            s.end(p, cancel ? "callCancel" : "callEnd", reason != null ? reason : "", "");
          }
        });
      }
      return CallServer.reply(SERVICE, 0);
    }
    if (s == null || s.ended()) return CallServer.reply(SERVICE, 42, "description", "Session " + id + " has ended");
    if (r.method.equals("GET")) return CallServer.reply(SERVICE, 0, "state", s.getState());
    if (!r.method.equals("PUT")) return CallServer.reply(SERVICE, 405, "description", r.method + " is not allowed here");
    JSONObject request = r.body.optJSONObject("callControlRequest");
    if (request == null) return CallServer.reply(SERVICE, 400, "description", "callControlRequest is missing");
    return update(r, p, s, request);
  }

  private CallServer.Reply update(CallServer.Request r, Session.Party p, Session s, JSONObject request) {
    String type = request.optString("type");
    String sdp = request.optString("sdp", null);
    Session.Party other = s.other(p);
    boolean answered = s.getState().equals("ANSWERED");
    switch (type) {
      case "audit":
        return CallServer.reply(SERVICE, 0);
      case "ringing":
        if (p != s.callee || answered) return CallServer.reply(SERVICE, 400, "description", "Only an unanswered called side rings");
        later(r, () -> s.ringing(p));
        return CallServer.reply(SERVICE, 0);
      case "callAnswer":
        if (p != s.callee || answered) return CallServer.reply(SERVICE, 400, "description", "Call is not waiting for an answer");
        if (sdp == null || sdp.isEmpty()) return CallServer.reply(SERVICE, 400, "description", "callAnswer needs sdp");
        if (other.offering) {
          later(r, () -> s.answer(p, sdp));
        } else {
          // slow start: the answer carries our offer, the other side answers it
          s.setAnswered();
          later(r, () -> s.offer(p, sdp, false));
        }
        return CallServer.reply(SERVICE, 0);
      case "startCallUpdate":
        if (!answered) return CallServer.reply(SERVICE, 400, "description", "Call is " + s.getState());
        if (other.offering) return CallServer.reply(SERVICE, 491, "description", "Request pending", "retryAfter", "1");
        if (sdp == null || sdp.isEmpty()) return CallServer.reply(SERVICE, 400, "description", "startCallUpdate needs sdp");
        later(r, () -> s.offer(p, sdp, false));
        return CallServer.reply(SERVICE, 0);
      case "respondCallUpdate":
        String code = request.optString("statusCode", "");
        if (!code.isEmpty() && !code.startsWith("2")) {
          later(r, () -> s.refused(p, code));
        } else if (sdp == null || sdp.isEmpty()) {
          return CallServer.reply(SERVICE, 400, "description", "respondCallUpdate needs sdp");
        } else if (other.offering) {
          later(r, () -> s.answer(p, sdp));
        } else {
          later(r, () -> s.offer(p, sdp, false));
        }
        return CallServer.reply(SERVICE, 0);
      case "updateIceCandidate":
        JSONArray candidates = request.optJSONArray("iceCandidates");
        later(r, () -> s.candidates(p, candidates != null ? candidates : new JSONArray()));
        return CallServer.reply(SERVICE, 0);
      default:
        return CallServer.reply(SERVICE, 400, "description", "Unknown call request type '" + type + "'");
    }
  }

  private void later(CallServer.Request r, Runnable action) {
    r.after.add(() -> {
      synchronized (this) {
        action.run();
      }
    });
  }

  /** callStart: the callee is a subscriber when an account has that name, else a far-end line. */
  private CallServer.Reply start(CallServer.Request r, JSONObject request) {
    String to = address(request.optString("to"));
    if (to.isEmpty()) return CallServer.reply(SERVICE, 400, "description", "callStart needs to");
    String from = request.optString("from");
    String display = from.indexOf('<') > 0 ? from.substring(0, from.indexOf('<')).trim() : r.user;
    String sdp = request.optString("sdp", "");
    Session.Party caller = subscriber(r.user, display);
    String account = server.hasAccount(to) ? to : server.hasAccount(localPart(to)) ? localPart(to) : null;
    Session.Party callee = account != null ? subscriber(account, account) : new Session.Party(line(to), port());
    Session s = new Session(this, caller, callee);
    later(r, () -> s.offer(caller, sdp, true));
    return CallServer.reply(SERVICE, 0, "sessionData", caller.id);
  }

  /**
   * join: two answered calls of the user meet in a conference mixer; the user's new call gets
   * the mixer's answer, and the two joined calls are completed ("sessionComplete"), 300 ms after
   * the reply (the mixer takes a moment; the client binds the new call id from the reply first).
   */
  private CallServer.Reply join(CallServer.Request r, JSONObject request) {
    Session.Party first = parties.get(request.optString("firstSessionData"));
    Session.Party second = parties.get(request.optString("secondSessionData"));
    for (Session.Party p : new Session.Party[] {first, second}) {
      if (p == null || !p.user.equals(r.user) || p.session == null || !p.session.getState().equals("ANSWERED")) {
        return CallServer.reply(SERVICE, 42, "description", "Both calls to join must be answered calls of " + r.user);
      }
    }
    if (first == second) return CallServer.reply(SERVICE, 400, "description", "Cannot join a call with itself");
    String sdp = request.optString("sdp", "");
    if (sdp.isEmpty()) return CallServer.reply(SERVICE, 400, "description", "join needs sdp");
    Line mixer = new Line(this, "conference", true);
    Session.Party user = subscriber(r.user, r.user);
    Session conference = new Session(this, user, new Session.Party(mixer, port()));
    mixer.conference = conference;
    r.after.add(() -> server.schedule(() -> {
      synchronized (this) {
        conference.offer(user, sdp, false);
        for (Session.Party joined : new Session.Party[] {first, second}) {
          Session old = joined.session;
          old.event(joined, "sessionComplete", old.other(joined), "reasonText", "Joined", "statusCode", "200");
          Session.Party member = new Session.Party(mixer, port());
          member.session = old;
          if (old.caller == joined) old.caller = member;
          else old.callee = member;
          joined.session = null;
          mixer.members.add(old);
        }
      }
    }, 300));
    return CallServer.reply(SERVICE, 0, "sessionData", user.id);
  }

  /** calldisposition: the called subscriber rejects the call; the caller gets "callEnd" 603. */
  private CallServer.Reply disposition(CallServer.Request r) {
    String service = "callDispositionResponse";
    JSONObject request = r.body.optJSONObject("callDispositionRequest");
    if (request == null || !request.optString("action").equals("reject")) {
      return CallServer.reply(service, 400, "description", "Only the reject action is served");
    }
    Session.Party p = parties.get(request.optString("sessionData"));
    if (p == null || !p.user.equals(r.user) || p.session == null || p.session.ended()) {
      return CallServer.reply(service, 42, "description", "Session " + request.optString("sessionData") + " does not exist");
    }
    Session s = p.session;
    if (p != s.callee || s.getState().equals("ANSWERED")) return CallServer.reply(service, 400, "description", "Only an unanswered incoming call can be rejected");
    later(r, () -> s.end(p, "callEnd", "Declined", "603"));
    return CallServer.reply(service, 0);
  }
}
