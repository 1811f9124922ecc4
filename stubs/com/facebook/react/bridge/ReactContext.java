/* Stand-in for React Native: the context of a running React Native instance. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  public ReactContext(Context context) {
    super(context);
  }
}
