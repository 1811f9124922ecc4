/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM). No camera can be captured
 * here, so it lists none.
 */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {
  }

  @Override
  public String[] getDeviceNames() {
    return new String[0];
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return false;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return false;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return null;
  }
}
