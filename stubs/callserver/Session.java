/*
 * Stand-in for the calling service's server (replacement, see README): one call session between
 * two parties, each a subscriber (who knows the call by an id and hears of it through
 * notifications) or a far-end line (driven by the methods below, answering re-offers itself).
 * It keeps the state and each side's SDP, so status and audit answer truly.
 */
package callserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Session {
  /** One side of a call. */
  static final class Party {
    final String user;        // a subscriber, or null
    final Line line;          // a far-end line (or a conference mixer), or null
    final String id;          // the call id a subscriber knows
    final String name;        // the name the other side is shown
    final Sdp.Endpoint endpoint;
    Session session;
    String sdp;               // the last SDP this side sent
    boolean offering;         // its offer waits for an answer
    boolean held;             // a far end holding the call
    final List<JSONObject> candidates = new ArrayList<>();

    Party(String user, String name, String id) {
      this.user = user;
      this.line = null;
      this.id = id;
      this.name = name;
      this.endpoint = null;
    }

    Party(Line line, int port) {
      this.user = null;
      this.line = line;
      this.id = null;
      this.name = line.name;
      this.endpoint = new Sdp.Endpoint(port);
    }

    String address() {
      return user != null ? user : line.number;
    }
  }

  private final CallControl control;
  Party caller;
  Party callee;
  private String state = "INITIATED";
  private String endEvent;
  private int glares;

  Session(CallControl control, Party caller, Party callee) {
    this.control = control;
    this.caller = caller;
    this.callee = callee;
    caller.session = this;
    callee.session = this;
  }

  Party other(Party p) {
    return p == caller ? callee : caller;
  }

  /** The subscriber's side (the caller's when both are subscribers; the mixer's in a joined call). */
  private Party subscriber() {
    return caller.user != null || caller.line.members != null ? caller : callee;
  }

  /** The far-end line's side; refused for calls between two subscribers and conferences. */
  private Party far() {
    Party far = other(subscriber());
    if (far.line == null || far.line.members != null) throw new IllegalStateException("no far-end line in this call");
    return far;
  }

  // ── state seen by tests and the host ─────────────────────────────────────

  /** The call id of the subscriber side (the caller's when both are subscribers). */
  public String getId() {
    synchronized (control) {
      return subscriber().id;
    }
  }

  /** INITIATED, RINGING, ANSWERED or ENDED. */
  public String getState() {
    synchronized (control) {
      return state;
    }
  }

  /** How it ended: the event the other side was sent (callEnd, callCancel, ...). */
  public String getEndEvent() {
    synchronized (control) {
      return endEvent;
    }
  }

  /** Audio direction of the last SDP the subscriber side sent (sendrecv, sendonly, ...). */
  public String getSubscriberDirection() {
    synchronized (control) {
      return Sdp.direction(subscriber().sdp, "audio");
    }
  }

  /** Audio direction of the last SDP the other side sent. */
  public String getFarDirection() {
    synchronized (control) {
      return Sdp.direction(other(subscriber()).sdp, "audio");
    }
  }

  public String getSubscriberSdp() {
    synchronized (control) {
      return subscriber().sdp;
    }
  }

  /** ICE candidates the subscriber side trickled. */
  public List<JSONObject> getCandidates() {
    synchronized (control) {
      return new ArrayList<>(subscriber().candidates);
    }
  }

  /** How many offers of the far end the subscriber refused with 491 (glare). */
  public int getGlares() {
    synchronized (control) {
      return glares;
    }
  }

  /** Waits until the condition holds (true) or the time is up (false). */
  public boolean await(Predicate<Session> condition, long millis) throws InterruptedException {
    long end = CallServer.now() + millis;
    synchronized (control) {
      for (long left = millis; !condition.test(this); left = end - CallServer.now()) {
        if (left <= 0) return false;
        control.wait(left);
      }
      return true;
    }
  }

  // ── the far end's actions ────────────────────────────────────────────────

  /** The called far end rings: the caller gets "ringing". */
  public void ring() {
    synchronized (control) {
      Party far = called("ring");
      ringing(far);
    }
  }

  /** The called far end sends early media: "sessionProgress" with its answer to the offer. */
  public void earlyMedia() {
    synchronized (control) {
      Party far = called("send early media");
      String answer = Sdp.answer(caller.sdp, far.line.codecs, far.held, far.endpoint);
      if (answer == null) throw new IllegalStateException("no codec in common with the offer");
      far.sdp = answer;
      event(caller, "sessionProgress", far, "sdp", answer, "reasonText", "Session Progress", "statusCode", "183");
      control.notifyAll();
    }
  }

  /** The called far end answers: "respondCallUpdate" with its answer to the offer. */
  public void answer() {
    synchronized (control) {
      Party far = called("answer");
      String answer = Sdp.answer(caller.sdp, far.line.codecs, far.held, far.endpoint);
      answer(far, answer);
    }
  }

  /** The called far end refuses the call (e.g. 486 Busy Here, 603 Decline): "callEnd". */
  public void refuse(int code, String reason) {
    synchronized (control) {
      end(called("refuse"), "callEnd", reason, String.valueOf(code));
    }
  }

  /** The far end puts the call on hold: "startCallUpdate" with a sendonly re-offer. */
  public void hold() {
    update(true);
  }

  /** The far end takes the call off hold: "startCallUpdate" with a sendrecv re-offer. */
  public void unhold() {
    update(false);
  }

  private void update(boolean hold) {
    synchronized (control) {
      Party far = far();
      if (!state.equals("ANSWERED")) throw new IllegalStateException("call is " + state);
      far.held = hold;
      offer(far, Sdp.reoffer(far.sdp, hold ? "sendonly" : "sendrecv", far.endpoint), false);
    }
  }

  /** The far end hangs up: "callEnd" with no reason or code. */
  public void hangUp() {
    hangUp("", "");
  }

  public void hangUp(String reason, String code) {
    synchronized (control) {
      end(far(), "callEnd", reason, code);
    }
  }

  /** The calling far end gives up before the answer: "callCancel". */
  public void cancel() {
    synchronized (control) {
      Party far = far();
      if (far != caller || state.equals("ANSWERED")) throw new IllegalStateException("only an unanswered call from the far end can be cancelled");
      end(far, "callCancel", "Cancelled by caller", "487");
    }
  }

  /** The far end completes the session elsewhere: "sessionComplete". */
  public void complete() {
    synchronized (control) {
      end(far(), "sessionComplete", "Session completed", "200");
    }
  }

  /** The session fails at the far end: "sessionFail". */
  public void fail() {
    synchronized (control) {
      end(far(), "sessionFail", "Session failed", "500");
    }
  }

  /** The server forgets the session without telling anyone (status and audit then answer 42). */
  public void drop() {
    control.forget(getId());
  }

  private Party called(String action) {
    Party far = far();
    if (far != callee || !(state.equals("INITIATED") || state.equals("RINGING"))) {
      throw new IllegalStateException("cannot " + action + ": far end is " + (far == callee ? "callee" : "caller") + ", call is " + state);
    }
    return far;
  }

  // ── what passes between the two sides (callers hold the control lock) ───

  boolean ended() {
    return state.equals("ENDED");
  }

  void forgotten() {
    state = "ENDED";
  }

  void setAnswered() {
    state = "ANSWERED";
  }

  /** from offers sdp: a subscriber hears it ("call" or "startCallUpdate"), a far end answers re-offers itself. */
  void offer(Party from, String sdp, boolean initial) {
    from.sdp = sdp;
    from.offering = sdp != null && !sdp.isEmpty();
    Party to = other(from);
    if (to.user != null) {
      if (!initial) event(to, "startCallUpdate", from, "sdp", sdp);
      else if (!control.server.reachable(to.user)) end(to, "callEnd", "Temporarily Unavailable", "480");
      else event(to, "call", from, "sdp", sdp == null ? "" : sdp, "callOptions",
          from.line != null ? from.line.callOptions : "reject,forward", "sipUri", "sip:" + from.address());
    } else if (initial) {
      to.line.arrived(this);
    } else {
      String answer = Sdp.answer(sdp, to.line.codecs, to.held, to.endpoint);
      answer(to, answer);
    }
    control.notifyAll();
  }

  /** from answers the other side's offer; the first answer makes the call ANSWERED. */
  void answer(Party from, String sdp) {
    from.sdp = sdp;
    Party to = other(from);
    to.offering = false;
    if (!ended()) state = "ANSWERED";
    if (to.user != null) event(to, "respondCallUpdate", from, "sdp", sdp);
    control.notifyAll();
  }

  /** from refused the other side's re-offer (491 on glare). */
  void refused(Party from, String code) {
    Party to = other(from);
    to.offering = false;
    if (code.equals("491")) glares++;
    if (to.user != null) refuseUpdate(to, code, code.equals("491") ? "Request Pending" : "Refused");
    control.notifyAll();
  }

  private void refuseUpdate(Party to, String code, String reason) {
    JSONObject message = code.equals("491")
        ? message(to, "respondCallUpdate", other(to), "statusCode", code, "reasonText", reason, "retryAfter", "1")
        : message(to, "respondCallUpdate", other(to), "statusCode", code, "reasonText", reason);
    CallServer.put(message, "statusCode", Integer.parseInt(code));
    control.server.sendNotification(to.user, message);
  }

  void ringing(Party from) {
    if (state.equals("INITIATED")) state = "RINGING";
    Party to = other(from);
    if (to.user != null) event(to, "ringing", from);
    control.notifyAll();
  }

  void candidates(Party from, JSONArray list) {
    for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i) != null) from.candidates.add(list.optJSONObject(i));
    Party to = other(from);
    if (to.user != null) event(to, "IceCandidate", from, "iceCandidates", list);
    control.notifyAll();
  }

  /** from ends the call; the other side gets toEvent (callEnd, callCancel, sessionComplete, sessionFail). */
  void end(Party from, String toEvent, String reason, String code) {
    if (ended()) return;
    state = "ENDED";
    endEvent = toEvent;
    Party to = other(from);
    if (to.user != null) event(to, toEvent, from, "reasonText", reason, "statusCode", code);
    else if (to.line.members != null) to.line.left(this);
    control.notifyAll();
  }

  /** Sends a call event to the subscriber to. */
  void event(Party to, String eventType, Party from, Object... params) {
    control.server.sendNotification(to.user, message(to, eventType, from, params));
  }

  /**
   * A call event for the subscriber to: sessionParams carry its call id and the given keys (SDP
   * encoded as the sending line asks), callNotificationParams the parties.
   */
  private JSONObject message(Party to, String eventType, Party from, Object... params) {
    JSONObject sessionParams = new JSONObject();
    CallServer.put(sessionParams, "sessionData", to.id);
    CallServer.put(sessionParams, "callId", to.id);
    for (int i = 0; i + 1 < params.length; i += 2) {
      Object value = params[i + 1];
      if (params[i].equals("sdp") && from.line != null && from.line.sdpEncoding != null && !"".equals(value)) {
        value = encode((String) value, from.line.sdpEncoding);
        CallServer.put(sessionParams, "sdpEncoding", from.line.sdpEncoding);
      }
      CallServer.put(sessionParams, (String) params[i], value);
    }
    JSONObject names = new JSONObject();
    CallServer.put(names, "callerName", caller.name);
    CallServer.put(names, "callerDisplayNumber", caller.address());
    CallServer.put(names, "calleeDisplayNumber", callee.address());
    CallServer.put(names, "remoteName", from.name);
    JSONObject message = new JSONObject();
    CallServer.put(message, "eventType", eventType);
    CallServer.put(message, "sessionParams", sessionParams);
    CallServer.put(message, "callNotificationParams", names);
    return message;
  }

  private String encode(String sdp, String encoding) {
    if (encoding.equals("url")) return "/rest/version/1/sdp/" + control.storeSdp(sdp);
    if (!encoding.equals("compressed")) return sdp;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(sdp.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }
}
