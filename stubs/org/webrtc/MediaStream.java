/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): the remote tracks of one stream. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();

  MediaStream(MediaStreamTrack track) {
    if (track instanceof VideoTrack) {
      videoTracks.add((VideoTrack) track);
    } else {
      audioTracks.add((AudioTrack) track);
    }
  }

  /** A stream here never gains or loses tracks after it is reported, so there is nothing to tell an observer. */
  public void addMediaStreamObserver(Object observer) {
  }
}
