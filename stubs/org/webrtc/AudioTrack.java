/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): an audio track. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
