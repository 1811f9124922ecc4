/*
 * A headless JS service that runs the JavaScript task "UpdateNotificationTask" with the start
 * intent's extras as its data. The task has a 2000 ms timeout and may also run while the app is in
 * the foreground. OngoingCallWindowModule starts it on each update tick.
 */
package com.pelvalix.voiceclient.kandy;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class UpdateNotificationService extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {

        // With no extras the method returns null, so no JS task runs for that start.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            return new HeadlessJsTaskConfig(
                    "UpdateNotificationTask",
                    Arguments.fromBundle(extras),
                    2000,
                    true
            );
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);

    }

}
