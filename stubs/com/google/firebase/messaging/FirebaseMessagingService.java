/*
 * Stand-in for Firebase Cloud Messaging's service. Firebase starts it with a com.google.firebase.MESSAGING_EVENT
 * intent for each delivery (here the host plays Firebase and starts it); the intent's extras become the
 * RemoteMessage handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
