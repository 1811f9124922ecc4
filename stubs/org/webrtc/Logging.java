/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the library's log, handed to
 * the Loggable that PeerConnectionFactory.initialize injects (dropped while none is).
 */
package org.webrtc;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_ERROR }

  private static volatile Loggable loggable;
  private static volatile Severity minSeverity = Severity.LS_INFO;

  static void injectLoggable(Loggable injected, Severity severity) {
    loggable = injected;
    minSeverity = severity;
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  static void log(Severity severity, String tag, String message) {
    Loggable target = loggable;
    if (target != null && severity.ordinal() >= minSeverity.ordinal()) {
      target.onLogMessage(message, severity, tag);
    }
  }
}
