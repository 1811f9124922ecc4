/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a source of video frames. */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  boolean isScreencast();
}
