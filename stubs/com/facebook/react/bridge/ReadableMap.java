/* Stand-in for React Native: a map that JavaScript passes to native code. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  String getString(String name);

  boolean getBoolean(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
