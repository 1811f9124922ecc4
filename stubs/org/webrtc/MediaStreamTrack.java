/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a track; it carries no media. */
package org.webrtc;

public class MediaStreamTrack {
  public enum State { LIVE, ENDED }

  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile State state = State.LIVE;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  /** False once the track has ended. */
  public boolean setEnabled(boolean enable) {
    if (state == State.ENDED) {
      return false;
    }
    enabled = enable;
    return true;
  }

  public State state() {
    return state;
  }

  void end() {
    state = State.ENDED;
  }

  MediaType mediaType() {
    return "video".equals(kind) ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
  }
}
