/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): what renderers share. */
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
