/* Stand-in for react-native-reanimated's JSI package (its native part cannot load on a JVM). */
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
