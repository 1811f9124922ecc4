/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a transceiver's receiving half. */
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public String id() {
    return track.id();
  }

  public MediaStreamTrack track() {
    return track;
  }
}
