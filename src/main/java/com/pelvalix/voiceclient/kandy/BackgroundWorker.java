package com.pelvalix.voiceclient.kandy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaldalia.voiceapp.R;

import app.call.CallState;
import app.logbridge.ForegroundChecker;

/**
 * Worker that shows or clears the connected-call notification based on its input data. p()
 * supplies the incoming-call notification.
 */
public class BackgroundWorker extends Worker {

    private final Context context;

    public BackgroundWorker(Context productContext, WorkerParameters params) {
        super(productContext, params);
        this.context = productContext;
    }

    /**
     * Builds a new Bundle on every call. Returns null when the input has no keys, and o() treats
     * that as a request to clear the notification.
     */
    private Bundle getInputBundle() {
        androidx.work.b_2 inputData = this.g();
        if (inputData.h().keySet().isEmpty())
            return null;

        Bundle bundle = new Bundle();
        for (String key : inputData.h().keySet()) {
            bundle.putString(key, inputData.i(key));
        }
        return bundle;
    }

    /**
     * Cancels connectedCallId on the main thread after 2 s, so any notification posted just before
     * it is cleared afterwards.
     */
    private void hideConnectedCallNotification() {
        final Context appContext = this.context;
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.integer.connectedCallId);
            }
        }, 2000);
    }

    private void showCallNotification(Bundle bundle) {
        // Nothing is posted while the app is reported to be in the background.
        Boolean isBackground = ForegroundChecker.isBackground(context);

        if (!isBackground) {
            Notification notification = CallNotifications.buildConnectedCallNotificationWithBackground(context, bundle);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.integer.connectedCallId, notification);
        }
    }

    private void showOngoingCallNotification(Bundle bundle) {
        Boolean isBackground = ForegroundChecker.isBackground(context);

        if (!isBackground) {
            Notification notification = CallNotifications.buildConnectedCallNotification(context, bundle);
            // This assignment replaces any flags the builder set. FLAG_INSISTENT repeats the sound
            // until the notification is cancelled or opened.
            notification.flags = Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.integer.connectedCallId, notification);
        }
    }

    @Override
    public androidx.work.c_2.a_2 o() {
        final Context appContext = this.context;

        if (getInputBundle() != null) {
            String callState = getInputBundle().getString("callState");
            // ENDED shows the final notification and clears it after 2 s. Any other or missing
            // state shows the ongoing notification, then starts UpdateNotificationService with the
            // same data 1 s later.
            if (callState != null && callState.equals(CallState.CallStatus.ENDED.name())) {
                showCallNotification(getInputBundle());
                hideConnectedCallNotification();
            } else {
                showOngoingCallNotification(getInputBundle());
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(appContext, UpdateNotificationService.class);
                        i.putExtras(getInputBundle());
                        appContext.startService(i);
                        com.facebook.react.c_2.c(appContext);
                    }
                }, 1000);
            }
        } else {
            System.out.println("backgroundWorker hideConnectedCallNotification");
            // Empty input only clears the connected-call notification.
            hideConnectedCallNotification();
        }

        return androidx.work.c_2.a_2.c();
    }

    @Override
    public x0.d_2 p() {
        Bundle bundle = getInputBundle();
        // On empty input the bundle passed to the builder is null.
        Notification notification = CallNotifications.buildIncomingCallNotification(context, bundle);
        return new x0.d_2(R.integer.incomingCallId, notification, 130);
    }
}
