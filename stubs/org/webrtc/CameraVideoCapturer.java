/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a camera as a video source. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);

  void changeCaptureFormat(int width, int height, int framerate);
}
