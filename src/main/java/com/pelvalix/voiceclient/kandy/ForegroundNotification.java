/*
 * Sticky service that turns incoming-call intents into notifications. onStartCommand passes any
 * extras to showNotification, which reads the event extra. For an incoming call it either posts a
 * silent notification under secondaryIncomingCallId, when the is-secondary extra is set, or
 * promotes the service to the foreground with the incoming-call notification. The connected-call
 * event is matched but does nothing.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.jaldalia.voiceapp.R;

public class ForegroundNotification extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("ForegroundNotification", "ForegroundNotification onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        Bundle bundle = intent != null ? intent.getExtras() : null;

        if (bundle != null) {
            this.showNotification(bundle);
        }

        // START_STICKY lets the system recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * True while the keyguard is showing.
     */
    public boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    public void startForegroundNotification(Bundle bundle){
        Notification notification = CallNotifications.buildIncomingCallNotification(this.getApplicationContext(), bundle);
        // Moves the service to the foreground under incomingCallId, the same id that
        // BackgroundWorker.getForegroundInfo uses.
        this.startForeground(R.integer.incomingCallId, notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.isDeviceLocked();
        }
    }

    public void showNotification(Bundle bundle) {
        // Precondition: the bundle carries an event string, because equals is called on it
        // directly.
        String event = bundle.getString("event");
        Log.v("ForegroundNotification", "showNotification: " + event);

        if (event.equals(this.getString(R.string.intent_event_incoming_call))) {
            // The extra's key comes from a string resource. When the extra is absent it defaults
            // to false, which takes the foreground path.
            Boolean isSecondary = bundle.getBoolean(this.getApplicationContext().getString(R.string.extra_is_secondary), false);

            if (isSecondary) {
                this.showSecondaryIncomingNotification(bundle);
            } else {
                this.startForegroundNotification(bundle);
            }
        } else if (event.equals(this.getString(R.string.intent_event_connected_call))) {
        }
    }

    /**
     * Posts under its own id, so it sits beside the foreground incoming-call notification instead
     * of replacing it.
     */
    public void showSecondaryIncomingNotification(Bundle bundle) {
        Notification notification = CallNotifications.buildSilentIncomingCallNotification(this.getApplicationContext(), bundle);
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.integer.secondaryIncomingCallId, notification);
    }
}
