/* Stand-in for React Native (react-android is served, but its classes load native libraries that cannot load on a JVM). */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
