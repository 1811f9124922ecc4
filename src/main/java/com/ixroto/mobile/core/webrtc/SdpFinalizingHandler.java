/*
 * Wraps a caller's handler so that when setting the local SDP completes, finishSdpNegotiation is
 * called on the observer's call and the SDP goes through passThrough before the success flag and
 * result are forwarded.
 */
package com.ixroto.mobile.core.webrtc;

import sdp.SdpUtilsKt;

public final class SdpFinalizingHandler implements SDPObserver.CompletionHandler {
    final SDPObserver sdpObserver;
    final SDPObserver.CompletionHandler completionHandler;

    SdpFinalizingHandler(SDPObserver sdpObserver, SDPObserver.CompletionHandler completionHandler) {
        this.sdpObserver = sdpObserver;
        this.completionHandler = completionHandler;
    }

    @Override
    public void onCompletion(SDPObserver observer, boolean success, String sdp) {
        if (sdpObserver.webRTCCall != null) {
             sdpObserver.webRTCCall.finishSdpNegotiation();
        }
        String finalSdp  = SdpUtilsKt.passThrough(sdp,null);
        // A null handler drops the result.
        if (completionHandler != null) {
            completionHandler.onCompletion(observer, success, finalSdp);
        }
    }
}
