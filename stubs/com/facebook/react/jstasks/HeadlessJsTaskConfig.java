/* Stand-in for React Native: what a headless JavaScript task is started with. */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
  private final String taskKey;
  private final WritableMap data;

  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    this.taskKey = taskKey;
    this.data = data;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public WritableMap getData() {
    return data;
  }
}
