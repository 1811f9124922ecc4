/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): key/value options of an SDP step. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** True when either list sets key to "true". */
  boolean isTrue(String key) {
    List<KeyValuePair> all = new ArrayList<>(mandatory);
    all.addAll(optional);
    for (KeyValuePair pair : all) {
      if (key.equals(pair.key) && "true".equalsIgnoreCase(pair.value)) {
        return true;
      }
    }
    return false;
  }
}
