/* Stand-in for the calling service's server (replacement, see README): call sessions. */
package callserver;

final class CallControl {
  private final CallServer server;

  CallControl(CallServer server) {
    this.server = server;
  }

  CallServer.Reply handle(CallServer.Request r, String rest) {
    return CallServer.reply("callControlResponse", 404, "description", "No call service yet");
  }

  CallServer.Reply sdpByUrl(String id) {
    return CallServer.reply("eventDataResponse", 42, "description", "No SDP " + id);
  }

  Line line(String number) {
    return null;
  }

  Session session(String id) {
    return null;
  }

  boolean forget(String id) {
    return false;
  }
}
