/*
 * Stand-in for React Native's instance manager. No JavaScript engine runs here: the JavaScript side is
 * played by a host (the start host, tests) that registers a JsListener and receives the headless tasks
 * the app starts.
 */
package com.facebook.react;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
  /** The JavaScript side, as a host plays it. */
  public interface JsListener {
    void onHeadlessJsTask(HeadlessJsTaskConfig task);
  }

  private final List<ReactPackage> packages;
  private final List<JsListener> listeners = new CopyOnWriteArrayList<>();

  ReactInstanceManager(List<ReactPackage> packages) {
    this.packages = packages;
  }

  public List<ReactPackage> getPackages() {
    return packages;
  }

  public void addJsListener(JsListener listener) {
    listeners.add(listener);
  }

  void startHeadlessJsTask(HeadlessJsTaskConfig task) {
    for (JsListener listener : listeners) {
      listener.onHeadlessJsTask(task);
    }
  }
}
