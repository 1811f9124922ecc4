/*
 * Stand-in for the WebRTC library's (forked) audio recorder (its native media engine cannot run on a JVM). No
 * microphone is read; the mute and external-audio settings are accepted and not kept.
 */
package org.webrtc.audio;

public class WebRtcAudioRecord {
  WebRtcAudioRecord() {
  }

  public static void setMicrophoneMute(boolean mute) {
  }

  public void setExternalAudioEnabled(boolean enabled) {
  }
}
