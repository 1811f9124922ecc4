/*
 * Handles trickle ICE: each local candidate from the peer connection is turned, on the shared
 * Dispatcher, into a JSON object with candidate, sdpMid and sdpMLineIndex and passed to the owning
 * call's listener as soon as it is found. Completion timing is not awaited, so the completion
 * handler fires at once.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import sdk.call.LogLevel;

import kotlin.jvm.internal.Intrinsics;

import sdp.Dispatcher;

/**
 * PeerConnection observer that forwards each new local ICE candidate as JSON to the call's
 * listener.
 */
public final class TrickleIceObserver extends PeerConnectionObserver {

    public TrickleIceObserver() {
        setTag("WebRTC.PCObserverTrickle");
        setDispatcher(Dispatcher.getInstance());
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        getDispatcher().execute(() -> {
            LogManager.log(LogLevel.INFO, getTag(), "New ICE Candidate has been found");
            LogManager.log(LogLevel.TRACE, getTag(), "ICE Candidate: " + candidate);
            try {
                JSONObject candidateObj = new JSONObject();
                candidateObj.put("candidate", candidate.sdp);
                candidateObj.put("sdpMid", candidate.sdpMid);
                candidateObj.put("sdpMLineIndex", candidate.sdpMLineIndex);
            // When no call or no listener is attached, the candidate is logged and then dropped.
            WebRTCCall webRTCCall = getWebRtcCall();
            if (webRTCCall != null) {
                CallEventListener callListener = webRTCCall.getCallListener();
                if (callListener != null) {
                    callListener.onLocalIceCandidate(candidateObj);
                }
            }
            } catch (JSONException e) {
                LogManager.log(LogLevel.ERROR, getTag(), "JSON parse exception", e);
            }
        });
    }

    @Override
    public void startCompletionTimer(CompletionHandler completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Invoked synchronously on the caller's thread, with no delay.
        completion.onComplete();
    }
}
