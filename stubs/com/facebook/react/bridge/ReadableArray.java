/* Stand-in for React Native: an array that JavaScript passes to native code. */
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);
}
