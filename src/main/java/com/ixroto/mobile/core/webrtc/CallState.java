package com.ixroto.mobile.core.webrtc;

/**
 * Holds the call state.
 */
public final class CallState {

    /**
     * Plain fields with no synchronization, so threads sharing a CallState must coordinate
     * themselves.
     */
    private boolean muted;
    private boolean videoEnabled;
    /**
     * Null until set.
     */
    private String streamId;
    private boolean connected;
    private boolean onHold;

    public final boolean isMuted() {
        return this.muted;
    }

    public final boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    public final String getStreamId() {
        return this.streamId;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public final void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    public final boolean isOnHold() {
        return this.onHold;
    }

    public final void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
    }
