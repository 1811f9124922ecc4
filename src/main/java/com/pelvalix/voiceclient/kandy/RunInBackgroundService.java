/*
 * A foreground service that keeps the app running in the background while it shows a notification
 * built by CallNotifications from the start intent's extras. On API 29 and later it declares both
 * media-playback and microphone foreground types. It cannot be bound.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.jaldalia.voiceapp.R;

public class RunInBackgroundService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = CallNotifications.buildBackgroundNotification(
                getApplicationContext(),
                intent.getExtras());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // The resource identifier of silentId is passed as the notification id.
            startForeground(R.integer.silentId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );

        } else {

            startForeground(R.integer.silentId, notification);

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }
}
