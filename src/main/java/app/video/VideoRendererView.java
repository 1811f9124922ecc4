/*
 * Hosts one WebRTC surface renderer inside the percentage layout and creates it lazily on the
 * first getRenderer call. Creation builds the renderer on the calling thread, posts its attachment
 * as a child to the Dispatcher, and blocks on a latch until that task has run; the stored scaling
 * type is then applied. releaseView posts removal of all child views, then releases the renderer
 * and clears the field right away. The renderer field is volatile because the posted task reads it
 * too.
 */
package app.video;

import android.content.Context;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.view.SMSurfaceViewRenderer;

import java.util.concurrent.CountDownLatch;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import sdk.call.LogLevel;

import kotlin.jvm.internal.Intrinsics;

import sdp.Dispatcher;

public final class VideoRendererView extends PercentLayout {

    private RendererCommon.ScalingType scalingType;
    private volatile SMSurfaceViewRenderer renderer;
    private String logTag;

    public VideoRendererView(Context context) {
        super(context);
    }

    public final void releaseView() {
        LogManager.log(LogLevel.TRACE, this.logTag, "Releasing Video View");
        // The removal runs later on the Dispatcher, while the release and the null below happen
        // immediately on the caller's thread.
        Dispatcher.get().post(() -> removeRendererViews(this));
        if (this.renderer != null) {
            // Copies the volatile field once, so the null check and the use see the same object.
            SMSurfaceViewRenderer current = this.renderer;
            if (current != null) {
                current.release();
            }

            this.renderer = null;
        }

    }

    public final SMSurfaceViewRenderer getRenderer() {
        // Lazy creation; callers then get the same renderer until releaseView clears it.
        if (this.renderer == null) {
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "context");
            createRenderer(context);
        }

        return this.renderer;
    }

    private final void createRenderer(Context context) {
        LogManager.log(LogLevel.TRACE, this.logTag, "Creating View Renderer");
        final CountDownLatch renderCreateLatch = new CountDownLatch(1);
        this.renderer = new SMSurfaceViewRenderer(context);
        // The renderer is attached on the dispatcher; wait until that has happened.
        Dispatcher.get().post(() -> addRendererView(this, renderCreateLatch));

        try {
            // If the Dispatcher runs posted tasks on this same thread, this await cannot return.
            renderCreateLatch.await();
        } catch (InterruptedException e) {
            // On interrupt, the trace is printed and the scaling type is still applied, whether or
            // not the view has been attached yet.
            e.printStackTrace();
        }

        SurfaceViewRenderer current = this.renderer;
        if (current != null) {
            current.setScalingType(this.scalingType);
        }

    }

    private final RendererCommon.ScalingType toScalingType(ScalingMode scalingMode) {
        RendererCommon.ScalingType result;
        // Any mode other than SCALE_ASPECT_FILL maps to SCALE_ASPECT_FIT.
        switch (scalingMode) {
            case SCALE_ASPECT_FILL:
                result = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                break;
            default:
                result = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                break;
        }

        return result;
    }

    /**
     * Only stores the mode. It reaches a renderer only in createRenderer, so changing it later
     * does not affect an existing renderer.
     */
    public final void setScalingType(ScalingMode scalingType) {
        Intrinsics.checkNotNullParameter(scalingType, "scalingType");
        this.scalingType = this.toScalingType(scalingType);
    }

    public final void setMirror(boolean mirror) {
        if (this.renderer != null) {
            SurfaceViewRenderer current = this.renderer;
            if (current != null) {
                current.setMirror(mirror);
            }
        }

    }

    /**
     * Returns 0 when no renderer exists. It returns null only if the renderer is cleared between
     * the check and the read.
     */
    public final Float getVideoAspectRatio() {
        float ratio = 0.0F;
        Float result = null;
        if (this.renderer != null) {
            SMSurfaceViewRenderer current = this.renderer;
            if (current == null) {
                return result;
            }

            ratio = current.getVideoAspectRatio();
        }

        result = ratio;
        return result;
    }

    private static final void removeRendererViews(VideoRendererView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        view.removeAllViews();
    }

    private static final void addRendererView(VideoRendererView view, CountDownLatch renderCreateLatch) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(renderCreateLatch, "$renderCreateLatch");
        // Attaches whatever renderer the field holds when the task runs, then releases the waiting
        // creator.
        view.addView(view.renderer);
        renderCreateLatch.countDown();
    }

    public static enum ScalingMode {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL;
    }
}
