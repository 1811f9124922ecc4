/* Stand-in for React Native: a plain Activity that would host the JavaScript root component. */
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();
}
