/*
 * Holds a snapshot of a call's media flags and levels, copied either from a MediaStateModel or
 * from another MediaAttributes, and lets callers test with isSameAs whether a model still matches
 * that snapshot.
 */
package app.call;

import kotlin.jvm.internal.Intrinsics;

import sdp.MediaStateModel;

public final class MediaAttributes {
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean onHold;
    private float audioLevel;
    private float videoLevel;
    
    /**
     * Leaves both enabled flags and onHold false and both levels at 0.
     */
    public MediaAttributes() {
    }

    public MediaAttributes(MediaStateModel mediaAttributes) {
        Intrinsics.checkNotNullParameter(mediaAttributes, "mediaAttributes");
        this.audioEnabled = mediaAttributes.audioEnabled;
        this.videoEnabled = mediaAttributes.videoEnabled;
        this.onHold = mediaAttributes.onHold;
        this.audioLevel = mediaAttributes.audioLevel;
        this.videoLevel = mediaAttributes.videoLevel;
    }

    /**
     * Copies field by field, so later setAudioEnabled or setVideoEnabled calls on either object
     * don't affect the other.
     */
    public MediaAttributes(MediaAttributes mediaAttributes) {
        Intrinsics.checkNotNullParameter(mediaAttributes, "mediaAttributes");
        this.audioEnabled = mediaAttributes.audioEnabled;
        this.videoEnabled = mediaAttributes.videoEnabled;
        this.onHold = mediaAttributes.onHold;
        this.audioLevel = mediaAttributes.audioLevel;
        this.videoLevel = mediaAttributes.videoLevel;
    }
    public final boolean isSameAs(MediaStateModel webRTCMediaState) {
        Intrinsics.checkNotNullParameter(webRTCMediaState, "webRTCMediaState");
        // All five fields must match exactly; the levels are floats compared with ==, so a level
        // of 0.5 against 0.50001 counts as different.
        return this.audioEnabled == webRTCMediaState.audioEnabled && this.videoEnabled == webRTCMediaState.videoEnabled && this.onHold == webRTCMediaState.onHold && this.audioLevel == webRTCMediaState.audioLevel && this.videoLevel == webRTCMediaState.videoLevel;
    }

	public final boolean isAudioEnabled() {
		return audioEnabled;
	}

	public final boolean isVideoEnabled() {
		return videoEnabled;
	}
	
	public final void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public final void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}
}
