/*
 * Drives the connected-call notification from WorkManager input. If callState is ENDED, it posts
 * the ended-call notification and cancels it two seconds later. For any other state it posts an
 * insistent ongoing-call notification, then after one second on the main thread starts
 * UpdateNotificationService with the same extras and takes a wake lock. Empty input only cancels.
 * Both posts are skipped while ForegroundChecker reports the app in the background.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.react.HeadlessJsTaskService;
import com.jaldalia.voiceapp.R;

import app.call.CallState;
import app.logbridge.ForegroundChecker;

/**
 * Worker that shows or clears the connected-call notification based on its input data.
 * getForegroundInfo() supplies the incoming-call notification.
 */
public class BackgroundWorker extends Worker {

    private final Context context;

    public BackgroundWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Builds a new Bundle on every call. Returns null when the input has no keys, and doWork() treats
     * that as a request to clear the notification.
     */
    private Bundle getInputBundle() {
        Data inputData = this.getInputData();
        if (inputData.getKeyValueMap().keySet().isEmpty())
            return null;

        Bundle bundle = new Bundle();
        for (String key : inputData.getKeyValueMap().keySet()) {
            bundle.putString(key, inputData.getString(key));
        }
        return bundle;
    }

    /**
     * The cancel runs on the main looper after 2000 ms, so a notification posted just before it
     * stays visible for two seconds. It uses connectedCallId, the same id both show methods post
     * under.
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
            // Assigning flags replaces every flag the builder set with FLAG_INSISTENT alone. That
            // flag repeats the notification sound until it is cancelled or the shade is opened.
            notification.flags = Notification.FLAG_INSISTENT;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.integer.connectedCallId, notification);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Context appContext = this.context;

        if (getInputBundle() != null) {
            String callState = getInputBundle().getString("callState");
            // callState is compared with the enum constant's name, "ENDED"; a missing callState
            // falls to the ongoing branch.
            if (callState != null && callState.equals(CallState.CallStatus.ENDED.name())) {
                showCallNotification(getInputBundle());
                hideConnectedCallNotification();
            } else {
                showOngoingCallNotification(getInputBundle());
                // The delayed Runnable fires after doWork has already returned success. It
                // rebuilds the input bundle when it runs.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(appContext, UpdateNotificationService.class);
                        i.putExtras(getInputBundle());
                        appContext.startService(i);
                        HeadlessJsTaskService.acquireWakeLockNow(appContext);
                    }
                }, 1000);
            }
        } else {
            System.out.println("backgroundWorker hideConnectedCallNotification");
            hideConnectedCallNotification();
        }

        return ListenableWorker.Result.success();
    }

    /**
     * Uses the same input to build the incoming-call notification under incomingCallId, typed for
     * microphone and media playback. With empty input the bundle passed on is null.
     */
    @Override
    public ForegroundInfo getForegroundInfo() {
        Bundle bundle = getInputBundle();
        Notification notification = CallNotifications.buildIncomingCallNotification(context, bundle);
        return new ForegroundInfo(R.integer.incomingCallId, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
