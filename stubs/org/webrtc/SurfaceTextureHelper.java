/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): no GL texture is made here. */
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {
  }
}
