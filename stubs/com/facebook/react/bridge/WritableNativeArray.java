/* Stand-in for React Native's native-backed array: a plain list here. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override
  public void pushMap(ReadableMap map) {
    values.add(map);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
