/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the callbacks of an SDP step. */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
