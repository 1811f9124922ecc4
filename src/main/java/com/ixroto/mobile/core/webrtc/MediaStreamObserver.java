package com.ixroto.mobile.core.webrtc;

import app.video.VideoRendererView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Re-attaches the remote view of a WebRTC call when created.
 */
public final class MediaStreamObserver {

    private final WebRTCCall call;
    private final String tag;

    public MediaStreamObserver(WebRTCCall webRTCCall) {
        Intrinsics.checkNotNullParameter(webRTCCall, "webRTCCall");
        this.tag = "MediaStreamObserver";
        this.call = webRTCCall;
        // Creating the observer immediately re-binds the call's remote view.
        reattachMediaStream();
    }

    private void reattachMediaStream() {
        // Detach the remote view and attach it again.
        VideoRendererView remoteViewRenderer = this.call.getRemoteView();
        this.call.attachRemoteView(null);
        this.call.attachRemoteView(remoteViewRenderer);
    }
}
