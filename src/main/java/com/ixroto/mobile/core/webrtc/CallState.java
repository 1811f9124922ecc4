/*
 * Mutable holder for one call's media and signaling flags: the audio, video and sending-video
 * toggles, hold status and the local SDP text. Fields start false or null until set, and no
 * accessor synchronizes, so callers that share an instance across threads must coordinate
 * themselves.
 */
package com.ixroto.mobile.core.webrtc;

/**
 * Holds the call state.
 */
public final class CallState {

    private boolean audioEnabled;
    private boolean videoEnabled;
    /**
     * Local session description text, null until setLocalSdp is called.
     */
    private String localSdp;
    private boolean sendingVideo;
    private boolean onHold;

    public final boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public final boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    public final String getLocalSdp() {
        return this.localSdp;
    }

    public final boolean isSendingVideo() {
        return this.sendingVideo;
    }

    public final void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public final void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public final void setLocalSdp(String localSdp) {
        this.localSdp = localSdp;
    }

    public final void setSendingVideo(boolean sendingVideo) {
        this.sendingVideo = sendingVideo;
    }

    public final boolean isOnHold() {
        return this.onHold;
    }

    public final void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
    }
