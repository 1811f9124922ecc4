/*
 * Sits between a video capturer and its real observer, relaying start, stop and every frame
 * unchanged, while optionally sampling one frame as a still image. A request flag set elsewhere is
 * consumed by the next onFrameCaptured, which rotates that frame to upright I420, reorders it to
 * NV21, compresses it to JPEG and posts a CapturedFrame to the listener on the TaskExecutor. The
 * listener is read under the lock and cleared after delivery.
 */
package com.ixroto.mobile.core.webrtc;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

import executor.TaskExecutor;

import kotlin.jvm.internal.Intrinsics;

/**
 * A pass-through {@link CapturerObserver} that forwards every capturer event to a delegate and,
 * when a frame has been requested, encodes the next captured frame as JPEG and hands it to the
 * {@link CapturedFrame.CapturedFrameListener} on the task executor.
 */
public final class JpegFrameObserver implements CapturerObserver {

    private CapturerObserver delegate;
    /**
     * When true, a sample is wanted; getAndSet(false) below lets only one captured frame consume
     * each request, even if frames arrive on several threads.
     */
    private final AtomicBoolean frameRequested = new AtomicBoolean(false);
    private CapturedFrame.CapturedFrameListener frameListener;
    /**
     * Guards the read of frameListener and the call to it inside the executor task.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Sets the observer that receives all capturer events.
     */
    public final synchronized void setDelegate(CapturerObserver delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // Copied to a local so that a concurrent setDelegate cannot null it between the check and
        // the call.
        CapturerObserver delegate = this.delegate;
        if (delegate != null) {
            delegate.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        CapturerObserver delegate = this.delegate;
        if (delegate != null) {
            delegate.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(final VideoFrame frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
        if (this.frameRequested.getAndSet(false)) {
            VideoFrame.Buffer buffer = frame.getBuffer();
            // Retained here, as the release below must not drop the reference the frame holds for
            // the delegate.
            buffer.retain();
            // Size of an I420 or NV21 image, a full-size Y plane plus two quarter-size chroma
            // planes; for 640x480 that is 307200 + 2 * 76800 = 460800 bytes.
            int nv21Size = buffer.getWidth() * buffer.getHeight() * 3 / 2;
            // The rotated dimensions describe the upright image that I420Rotate writes, so they
            // are passed to the NV21 and JPEG steps; a 640x480 frame at rotation 90 gives 480x640.
            int width = frame.getRotatedWidth();
            int height = frame.getRotatedHeight();
            VideoFrame.I420Buffer i420Buffer = buffer.toI420();
            // The extra reference is dropped once toI420 has produced its own buffer.
            buffer.release();
            ByteBuffer outputFrameBuffer = ByteBuffer.allocateDirect(nv21Size);
            if (i420Buffer != null) {
                // Writes the Y, U and V planes one after another into outputFrameBuffer, applying
                // the frame's rotation.
                YuvHelper.I420Rotate(
                        i420Buffer.getDataY(), i420Buffer.getStrideY(),
                        i420Buffer.getDataU(), i420Buffer.getStrideU(),
                        i420Buffer.getDataV(), i420Buffer.getStrideV(),
                        outputFrameBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(),
                        frame.getRotation());
            }
            if (i420Buffer != null) {
                i420Buffer.release();
            }
            byte[] i420Bytes = outputFrameBuffer.array();
            Intrinsics.checkNotNullExpressionValue(i420Bytes, "outputFrameBuffer.array()");
            byte[] nv21 = interleaveChroma(i420Bytes, null, width, height);
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compresses the whole image at the highest JPEG quality setting.
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, out);
            final byte[] bytes = out.toByteArray();
            // Delivery runs off the capture thread; the lambda keeps the bytes, width, height and
            // frame.
            TaskExecutor.getInstance().execute(() -> {
                lock.lock();
                try {
                    final CapturedFrame.CapturedFrameListener listener = frameListener;
                    if (listener != null) {
                        Intrinsics.checkNotNullExpressionValue(bytes, "bytes");
                        listener.onFrame(new CapturedFrame(
                                bytes, width, height,
                                frame.getRotation(),
                                frame.getTimestampNs()));
                    }
                } finally {
                    lock.unlock();
                }
                // Cleared after delivery, so later sampled frames are still encoded but reach no
                // listener.
                frameListener = null;
            });
        }
        // The delegate sees every frame, sampled or not, after any sampling work has run on this
        // thread.
        CapturerObserver delegate = this.delegate;
        if (delegate != null) {
            delegate.onFrameCaptured(frame);
        }
    }

    // Copies the Y plane and interleaves the V and U planes pairwise, turning I420 into NV21.
    private final byte[] interleaveChroma(byte[] source, byte[] into, int width, int height) {
        // With no target array, one the size of the source is allocated, since I420 and NV21 hold
        // the same number of bytes.
        if (into == null) {
            into = new byte[source.length];
        }
        // The Y plane size in bytes. The U plane starts right after it.
        int ySize = width * height;
        // Each chroma plane is a quarter of the luma plane, and V starts after Y and U.
        int chromaSize = ySize / 4;
        int vOffset = ySize + chromaSize;
        System.arraycopy(source, 0, into, 0, ySize);
        int destPos = ySize;
        int v = vOffset;
        int u = ySize;
        // Runs chromaSize times, writing V then U; for 4x2, ySize is 8 and vOffset 10, so output
        // bytes 8 to 11 become V0, U0, V1, U1.
        while (u < vOffset) {
            into[destPos] = source[v];
            into[destPos + 1] = source[u];
            u++;
            v++;
            destPos += 2;
        }
        return into;
    }
}
