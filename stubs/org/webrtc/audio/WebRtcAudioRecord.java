/*
 * Stand-in for the WebRTC library's (forked) audio recorder (its native media engine cannot run on a JVM). No
 * microphone is read; it keeps the mute and external-audio settings.
 */
package org.webrtc.audio;

public class WebRtcAudioRecord {
  private static volatile boolean microphoneMute;
  private volatile boolean externalAudioEnabled;

  WebRtcAudioRecord() {
  }

  public static void setMicrophoneMute(boolean mute) {
    microphoneMute = mute;
  }

  public void setExternalAudioEnabled(boolean enabled) {
    externalAudioEnabled = enabled;
  }
}
