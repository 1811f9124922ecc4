/*
 * Foreground service for an active call. Each start builds a notification on the silent channel
 * that reopens MainActivity when tapped, then promotes the service to the foreground. On API 29
 * and above it declares the microphone and media playback service types. START_STICKY asks the
 * system to recreate the service after it is killed. Binding is not supported, since onBind
 * returns null.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.jaldalia.voiceapp.MainActivity;
import com.jaldalia.voiceapp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OngoingCallService extends Service {



    private static Logger logger = LoggerFactory.getLogger("OngoingCallService");

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        System.out.println("Ongoing Call foreground Service started");

        Context context = getApplicationContext();
        String channelId = context.getString(R.string.silent_notification_channel_id);

        // The current time, truncated to int, gives each start its own PendingIntent request code,
        // so a stored intent for an earlier code is not reused.
        int requestID = (int) System.currentTimeMillis();

        // Builds the same action and category as the launcher entry for MainActivity.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // From API 31 a PendingIntent must state its mutability, and FLAG_IMMUTABLE meets that.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify_call)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory("call")
                .setContentIntent(contentIntent).build();

        // The startForeground overload that takes a service type exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logger.info( "Starting foreground service with microphone and media playback types" );
            startForeground(R.integer.silentId, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            // Uses the same notification id as the typed branch, so repeated starts replace one
            // notification.
            startForeground(R.integer.silentId, notification);
        }

        // Asks the system to restart the service with a null intent after it is killed. This
        // method does not read the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("Outgoing Call Service onBind");
        return null;
    }

}
