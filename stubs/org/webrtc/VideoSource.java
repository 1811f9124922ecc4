/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a video source. Frames a
 * capturer delivers are dropped (no media is sent).
 */
package org.webrtc;

public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      Logging.log(Logging.Severity.LS_INFO, "VideoSource", "Capturer started: " + success);
    }

    @Override
    public void onCapturerStopped() {
      Logging.log(Logging.Severity.LS_INFO, "VideoSource", "Capturer stopped");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
    }
  };

  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void dispose() {
  }
}
