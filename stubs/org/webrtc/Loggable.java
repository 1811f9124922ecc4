/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a sink for the library's log. */
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
