/* Stand-in for React Native: an array that native code hands to JavaScript. */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
