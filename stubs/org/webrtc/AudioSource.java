/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a microphone source, no audio. */
package org.webrtc;

public class AudioSource {
  AudioSource() {
  }
}
