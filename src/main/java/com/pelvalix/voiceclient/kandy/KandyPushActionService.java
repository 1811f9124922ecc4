/*
 * Headless JS service that runs a JS task for notification action intents. getTaskConfig passes
 * the intent extras to the task as its data, and returns null so that no task runs when there are
 * no extras. onStartCommand first cancels the incoming-call notification when the action is
 * "answer". It then logs and hands off to the superclass, which obtains the task config and starts
 * the task.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.jaldalia.voiceapp.R;

public class KandyPushActionService extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The task times out after 5000 ms, and true allows it to run while the app is in the
            // foreground.
            return new HeadlessJsTaskConfig(
                    "KandyNotificationActionTask",
                    Arguments.fromBundle(extras),
                    5000L,
                    true);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("KandyPushActionService", "onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("KandyPushActionService", "onStartCommand");
        Bundle bundleAction = intent.getExtras();

        Log.d("KandyPushActionService", "bundleAction:" + bundleAction.getString("action"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String action = bundleAction.getString("action");
        Context context = getApplicationContext();

        if("answer".equals(action)){
            // Cancels the notification posted under the id R.integer.incomingCallId.
            notificationManager.cancel(R.integer.incomingCallId);
        }

        if(bundleAction.getString("action") != null){


            Log.v("KandyPushActionService", "onStartCommand action:" + bundleAction.getString("action"));
            Log.v("KandyPushActionService", "startCommandCallId:" + bundleAction.getString("callId"));

        }
        // The superclass call is what obtains getTaskConfig and starts the headless JS task.
        return super.onStartCommand(intent, flags, startId);
    }
}
