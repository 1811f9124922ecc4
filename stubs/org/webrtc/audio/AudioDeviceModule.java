/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a factory's audio input/output. */
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
