/*
 * Tells an SDPObserver that ICE gathering ended; onSetSuccess passes it to the connection
 * observer's completion timer when vanilla ICE must wait.
 */
package com.ixroto.mobile.core.webrtc;

public final class IceGatheringListener implements CompletionHandler {
    final SDPObserver observer;

    IceGatheringListener(SDPObserver sdpObserver) {
        observer = sdpObserver;
    }

    @Override
    public void onComplete() {
        // With a local description, its text becomes the observer's SDP and is reported as
        // success; without one, failure is reported with the stored SDP.
        if ((observer.webRTCCall != null?observer.webRTCCall.getLocalSessionDescription():null) != null) {
            observer.setSdpString((observer.webRTCCall != null)? observer.webRTCCall.getLocalSessionDescription().description : null);
            if (observer.completionInterface != null) {
                observer.completionInterface.onCompletion(observer, true, observer.getSdpString());
            }
        } else {
            if (observer.completionInterface != null) {
                observer.completionInterface.onCompletion(observer, false, observer.getSdpString());
            }

        }
    }
}
