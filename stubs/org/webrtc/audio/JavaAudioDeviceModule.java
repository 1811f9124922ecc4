/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the audio device module. No
 * microphone or speaker is opened; it hands out its recorder (getAudioInput).
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private Builder() {
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private final WebRtcAudioRecord audioInput = new WebRtcAudioRecord();

  public static Builder builder(Context context) {
    return new Builder();
  }

  public WebRtcAudioRecord getAudioInput() {
    return audioInput;
  }

  /** Nothing was opened, so there is nothing to close. */
  @Override
  public void release() {
  }
}
