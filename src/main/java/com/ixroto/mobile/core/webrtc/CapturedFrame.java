/*
 * Carries one captured image's bytes, dimensions, rotation and capture timestamp, with fields
 * fixed at construction, plus the listener interface that receives it.
 */
package com.ixroto.mobile.core.webrtc;

import kotlin.jvm.internal.Intrinsics;

public final class CapturedFrame {

    public interface CapturedFrameListener {
        void onFrame(CapturedFrame frame);
    }

    private final byte[] data;

    private final int width;

    private final int height;

    private final int rotation;

    private final long timestampNs;

    public CapturedFrame(byte[] data, int width, int height, int rotation, long timestampNs) {
        // A null data array is rejected here with an exception.
        Intrinsics.checkNotNullParameter(data, "data");
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    }
