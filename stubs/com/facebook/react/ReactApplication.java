/* Stand-in for React Native (not served on Maven Central; its native runtime cannot load on a JVM). */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
