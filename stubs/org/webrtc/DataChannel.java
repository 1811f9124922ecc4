/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM). The stand-in opens no data
 * channels; the type exists for PeerConnection.Observer.
 */
package org.webrtc;

public class DataChannel {
  private final String label;

  DataChannel(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }
}
