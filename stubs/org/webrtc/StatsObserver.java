/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): receives a stats report. */
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
