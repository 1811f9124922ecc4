/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the audio input/output a factory uses. */
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
