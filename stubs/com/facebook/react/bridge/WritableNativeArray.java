/* Stand-in for React Native's native-backed array: a plain list here. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  final List<Object> values = new ArrayList<>();

  @Override
  public void pushMap(ReadableMap map) {
    values.add(map);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
