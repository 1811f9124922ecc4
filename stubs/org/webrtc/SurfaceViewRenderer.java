/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a view that video tracks
 * render into. No frames arrive here (no media), so it only keeps its settings.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents rendererEvents;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
  private boolean mirror;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.rendererEvents = rendererEvents;
  }

  public void release() {
    rendererEvents = null;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }
}
