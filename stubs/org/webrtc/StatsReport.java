/* Stand-in for the WebRTC library (its native media engine cannot run on a JVM): one named set of stats values. */
package org.webrtc;

public class StatsReport {
  public static class Value {
    public final String name;
    public final String value;

    Value(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  public final String id;
  public final String type;
  public final double timestamp;
  public final Value[] values;

  StatsReport(String id, String type, double timestamp, Value[] values) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
    this.values = values;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("id: " + id + ", type: " + type + ", timestamp: " + timestamp);
    text.append(", values: ");
    for (Value value : values) {
      text.append(value.name).append(": ").append(value.value).append(", ");
    }
    return text.toString();
  }
}
