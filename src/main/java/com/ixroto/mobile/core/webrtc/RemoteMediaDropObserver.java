/*
 * Sets a remote description in two rounds: first a variant passed through disableVideoSending,
 * with ANSWER downgraded to PRANSWER, then, after that succeeds, the unchanged description with
 * the caller's handler; a first-round failure goes straight to that handler.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

import org.webrtc.SessionDescription;

import sdk.call.LogLevel;

import sdp.SdpUtilsKt;

public final class RemoteMediaDropObserver extends SDPObserver {
    /**
     * Calls the superclass setRemoteSDP; used from the anonymous handler below.
     */
    private final void callSuperSetRemoteSDP(WebRTCCall webRTCCall, SessionDescription description, SDPObserver.CompletionHandler handler) {
        // Calls the base method directly; going through setRemoteSDP here would re-enter the
        // override and start the two rounds again.
        super.setRemoteSDP(webRTCCall, description, handler);
    }

    @Override
    public void setRemoteSDP(final WebRTCCall webRTCCall, final SessionDescription description, final SDPObserver.CompletionHandler handler) {
        String sdp = SdpUtilsKt.disableVideoSending(description.description);
        // A provisional answer leaves room for the final answer set in the second round; other
        // types are kept.
        super.setRemoteSDP(webRTCCall, new SessionDescription((description.type == SessionDescription.Type.ANSWER) ? SessionDescription.Type.PRANSWER : description.type, sdp), new CompletionHandler() {
            @Override
            public void onCompletion(SDPObserver observer, boolean success, String newSdp) {

                if (success) {
                    LogManager.log(LogLevel.TRACE, RemoteMediaDropObserver.this.getTAG(), "Remote media stream is dropped");
                    forwardSetRemoteSDP(RemoteMediaDropObserver.this, webRTCCall, description, handler);
                } else {
                    LogManager.log(LogLevel.ERROR, RemoteMediaDropObserver.this.getTAG(), "Error occurred while trying to drop Remote media stream");
                    // Reports the SDP stored by the first round.
                    handler.onCompletion(RemoteMediaDropObserver.this, success, RemoteMediaDropObserver.this.getSdpString());
                }

            }
        });
    }

    public static final void forwardSetRemoteSDP(RemoteMediaDropObserver observer, WebRTCCall webRTCCall, SessionDescription description, SDPObserver.CompletionHandler handler) {
        observer.callSuperSetRemoteSDP(webRTCCall, description, handler);
    }
}
