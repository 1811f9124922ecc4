/*
 * Callback interface through which a call reports ICE connection state changes, locally gathered
 * candidates as JSON, media statistics and timed session actions.
 */
package com.ixroto.mobile.core.webrtc;

import org.json.JSONObject;

import sdp.MediaStateModel;

public interface CallEventListener {

    void onIceConnectionStateChange(IceConnectionState newState);

    void onLocalIceCandidate(JSONObject iceCandidate);

    void onStatsReady(MediaStateModel stats);

    void onSessionUpdate(String action, String type, long time);

    enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }
}
