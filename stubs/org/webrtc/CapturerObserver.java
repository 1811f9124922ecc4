/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): receives a capturer's frames. */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
