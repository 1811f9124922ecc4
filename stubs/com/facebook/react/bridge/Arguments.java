/* Stand-in for React Native: builds the maps handed to JavaScript. */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** What the bridge does with a JavaScript object: nested objects become maps, arrays become arrays. */
  public static WritableMap makeNativeMap(Map<String, Object> object) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : object.entrySet()) {
      map.values.put(entry.getKey(), fromJavaScript(entry.getValue()));
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJavaScript(Object value) {
    if (value instanceof Map) {
      return makeNativeMap((Map<String, Object>) value);
    }
    if (value instanceof List) {
      WritableNativeArray array = new WritableNativeArray();
      for (Object item : (List<Object>) value) {
        array.values.add(fromJavaScript(item));
      }
      return array;
    }
    return value;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Only nested Bundles are converted; lists, arrays and other values are stored unchanged,
      // whereas React Native converts lists and arrays and rejects unsupported types.
      map.values.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
    }
    return map;
  }
}
