/* Stand-in for React Native: told when the activity hosting React Native resumes, pauses or is destroyed. */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
