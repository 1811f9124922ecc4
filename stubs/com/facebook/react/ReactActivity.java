/*
 * Stand-in for React Native: a plain Activity that would host the JavaScript root component. Like React
 * Native's activity delegate, it tells the instance manager when it resumes, pauses and is destroyed.
 */
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactInstanceManager().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy();
  }
}
