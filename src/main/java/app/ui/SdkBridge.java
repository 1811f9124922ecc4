/*
 * Contract for the object that connects the app to a React Native host. It takes the React
 * context, keeps named callbacks, components, views and request handlers, receives host resume,
 * pause and destroy events, and controls developer features such as the debug overlay, dev menu
 * and reload. Because it extends JSExceptionHandler, it also receives JavaScript exceptions.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;

import app.request.RequestHandler;
import app.settings.ReactSettings;

public interface SdkBridge extends JSExceptionHandler {

  void attachContext(ReactContext context);

  void setUseDeveloperSupport(boolean enabled);

  void setDebugOverlay(boolean enabled);

  void setDrawerEnabled(boolean enabled);

  void registerCallback(String name, ReactCallback callback);

  void registerComponent(String name, ReactComponent component);

  void setContext(ReactContext context);

  void invokeCallback(String name, ReadableArray args, int id);

  ReactSettings getSettings();

  View getViewByName(String name);

  boolean isDevSupportEnabled();

  void addView(View view);

  void setEventListener(RemoteTrackObserver listener);

  void onHostResume();

  void onHostPause();

  void onHostDestroy();

  void setSplashEnabled(boolean enabled);

  void showDevMenu();

  void reloadApp();

  RequestHandler getRequestHandler(String name);

  boolean isReady();

  Activity getCurrentActivity();

  String getMainComponentName();

  String getJsBundleName();
}
