/*
 * Stand-in for React Native's instance manager. No JavaScript engine runs here: the JavaScript side is
 * played by a host (the start host, tests) that registers a JsListener and receives the headless tasks
 * the app starts and the events its native modules emit. As in React Native, the React context and the
 * packages' native modules are made once, when first needed.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
  /** The JavaScript side, as a host plays it. */
  public interface JsListener {
    void onHeadlessJsTask(HeadlessJsTaskConfig task);

    default void onEvent(String name, Object data) {
    }
  }

  private final Context context;
  private final List<ReactPackage> packages;
  private final List<JsListener> listeners = new CopyOnWriteArrayList<>();
  private ReactApplicationContext reactContext;
  private final List<NativeModule> nativeModules = new ArrayList<>();

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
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

  /** What RCTDeviceEventEmitter.emit sends to JavaScript. */
  public void emitDeviceEvent(String name, Object data) {
    for (JsListener listener : listeners) {
      listener.onEvent(name, data);
    }
  }

  public synchronized ReactApplicationContext getCurrentReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(context, this);
      for (ReactPackage reactPackage : packages) {
        nativeModules.addAll(reactPackage.createNativeModules(reactContext));
      }
    }
    return reactContext;
  }

  public List<NativeModule> getNativeModules() {
    getCurrentReactContext();
    return nativeModules;
  }

  /** The module JavaScript reaches by this name, or null. */
  public NativeModule getNativeModule(String name) {
    for (NativeModule module : getNativeModules()) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  public void onHostResume(Activity activity) {
    getCurrentReactContext().onHostResume(activity);
  }

  public void onHostPause() {
    if (reactContext != null) {
      reactContext.onHostPause();
    }
  }

  public void onHostDestroy() {
    if (reactContext != null) {
      reactContext.onHostDestroy();
    }
  }
}
