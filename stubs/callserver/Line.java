/*
 * Stand-in for the calling service's server (replacement, see README): a far-end line, a number
 * that is not a subscriber. Tests and the start host make it call a user and wait for the calls
 * users place to it; each call is a Session they drive (ring, answer, hold, hang up, ...).
 * A line with members is a conference mixer that the server makes for a three-way join.
 */
package callserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class Line {
  private final CallControl control;
  final String number;
  volatile String name;
  final List<String> codecs = new ArrayList<>(Arrays.asList("opus", "G722", "PCMU", "PCMA", "telephone-event", "VP8", "H264"));
  volatile String sdpEncoding;
  volatile String callOptions = "reject,forward";
  private final Deque<Session> arrived = new ArrayDeque<>();
  final List<Session> members;   // conference mixer only
  Session conference;

  Line(CallControl control, String number, boolean mixer) {
    this.control = control;
    this.number = number;
    this.name = number;
    this.members = mixer ? new ArrayList<>() : null;
  }

  /** How this line's SDP travels in notifications: null (plain), "url" or "compressed". */
  public void setSdpEncoding(String encoding) {
    sdpEncoding = encoding;
  }

  /** The actions offered with this line's calls ("callOptions", default "reject,forward"). */
  public void setCallOptions(String options) {
    callOptions = options;
  }

  /** Calls the user with an audio offer: the user's channel gets "call" (or it is kept for push). */
  public Session call(String user) {
    return control.callFromLine(this, user, true);
  }

  /** Calls the user without an offer (slow start): the user's answer carries the offer. */
  public Session callWithoutOffer(String user) {
    return control.callFromLine(this, user, false);
  }

  /** The next call a user placed to this line, waiting up to millis; null if none came. */
  public Session awaitCall(long millis) throws InterruptedException {
    long end = CallServer.now() + millis;
    synchronized (control) {
      for (long left = millis; arrived.isEmpty(); left = end - CallServer.now()) {
        if (left <= 0) return null;
        control.wait(left);
      }
      return arrived.poll();
    }
  }

  void arrived(Session session) {
    arrived.add(session);
  }

  /** Conference mixer: a party left, or the conference itself ended (then everyone leaves). */
  void left(Session session) {
    if (session == conference) {
      for (Session member : new ArrayList<>(members)) {
        member.end(member.caller.line == this ? member.caller : member.callee, "callEnd", "Conference ended", "");
      }
      members.clear();
      return;
    }
    members.remove(session);
    if (members.isEmpty() && conference != null) conference.end(conference.callee, "callEnd", "All other parties left", "");
  }
}
