/*
 * Extends the WebRTC surface renderer to track the aspect ratio of the displayed video and to tell
 * a listener when it changes or when the renderer is released. init stores the listener and
 * registers renderer events whose resolution callback recomputes the ratio and then notifies the
 * listener on the TaskExecutor; release zeroes the ratio and posts a final notification before
 * releasing the base renderer. init must run before frames arrive for the ratio to be tracked.
 */
package com.ixroto.mobile.core.webrtc.view;

import android.content.Context;

import com.ixroto.mobile.api.utilities.LogManager;

import executor.TaskExecutor;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import app.video.SurfaceRendererListener;

import sdk.call.LogLevel;

import kotlin.jvm.internal.Intrinsics;

/**
 * A custom SurfaceViewRenderer for rendering video.
 */
public final class SMSurfaceViewRenderer extends SurfaceViewRenderer {

    /**
     * Width over height as shown on screen; 0 before the first frame and after release.
     */
    private float videoAspectRatio;
    private SurfaceRendererListener surfaceViewRendererListener;

    public SMSurfaceViewRenderer(Context context) {
        super(context);
    }

    public final float getVideoAspectRatio() {
        return this.videoAspectRatio;
    }

    public final void init(EglBase.Context sharedContext, SurfaceRendererListener surfaceViewRendererListener) {
        Intrinsics.checkNotNullParameter(surfaceViewRendererListener, "surfaceViewRendererListener");
        this.surfaceViewRendererListener = surfaceViewRendererListener;
        super.init(sharedContext, new RendererCommon.RendererEvents() {

            @Override
            public void onFrameResolutionChanged(int videoWidth, final int videoHeight, final int rotation) {
                // Uses the init parameter rather than the field, so clearing the field in release
                // does not stop these notifications.
                final SurfaceRendererListener listener = surfaceViewRendererListener;
                LogManager.log(LogLevel.TRACE, "SMSurfaceViewRenderer", "FrameResolutionChanged - width : "
                        + videoWidth + ", heigth : " + videoHeight + "rotation : " + rotation);
                // Float division: 640x480 gives 1.333, and a height of 0 yields infinity or NaN
                // rather than an exception.
                videoAspectRatio = ((float) videoWidth) / ((float) videoHeight);
                // Quarter-turn rotations swap the on-screen sides, so 1.333 becomes 0.75.
                if (rotation == 90 || rotation == 270) {
                    videoAspectRatio = 1 / getVideoAspectRatio();
                }
                TaskExecutor.getInstance().execute(() -> {
                    Intrinsics.checkNotNullParameter(listener, "$surfaceViewRendererListener");
                    listener.onRendererUpdated();
                });
            }

            @Override
            public void onFirstFrameRendered() {
            }
        });
    }

    @Override
    public void release() {
        this.videoAspectRatio = 0.0f;
        // Notifies the listener one last time on the executor, then drops it.
        // The field is read when the task runs. Because the task clears it, only the first queued
        // release notifies.
        TaskExecutor.getInstance().execute(() -> {
            SurfaceRendererListener surfaceViewRendererListener = this.surfaceViewRendererListener;
            if (surfaceViewRendererListener != null) {
                if (surfaceViewRendererListener != null) {
                    surfaceViewRendererListener.onRendererUpdated();
                }
                this.surfaceViewRendererListener = null;
            }

        });
        // The base renderer is released right away, before the queued notification runs.
        super.release();
    }
}
