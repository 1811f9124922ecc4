/*
 * Stand-in for React Native's headless task service: the task the subclass configures is handed to the
 * JavaScript side that the ReactInstanceManager stand-in reaches.
 */
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Unlike React Native, which releases this wake lock in onDestroy and stops the service when
    // tasks finish, this stub never releases it or stops the service.
    acquireWakeLockNow(this);
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().startHeadlessJsTask(taskConfig);
    return START_REDELIVER_INTENT;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static synchronized void acquireWakeLockNow(Context context) {
    if (wakeLock == null || !wakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }
}
