package sdp;

/** A snapshot of a call's media: local tracks, the far end's video and hold, and view sizes. */
public class MediaStateModel {
    /** Local audio track enabled (not muted). */
    public boolean audioEnabled;
    /** Local video track enabled. */
    public boolean videoEnabled;
    public boolean remoteVideoEnabled;
    /** The far end holds the call. */
    public boolean onHold;
    public float remoteAspectRatio;
    public float localAspectRatio;
    public int cameraPosition;
    public float audioLevel;
    public float videoLevel;
}
