/*
 * WorkManager worker that copies its input Data into string extras, starts KandyPushActionService
 * with them, and takes the headless-JS wake lock. KandyFCMService and
 * KandyFirebaseMessagingService enqueue it with a single notificationMessage entry.
 */
package com.pelvalix.voiceclient.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.react.HeadlessJsTaskService;
import com.pelvalix.voiceclient.kandy.KandyPushActionService;

/**
 * Worker that passes its input data to KandyPushActionService as string extras.
 */
public class FirebaseWorker extends Worker {

    private final Context context;

    public FirebaseWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Each value is read with getString, so an entry that is not a String is stored in the bundle
     * as null.
     */
    private Bundle getInputBundle() {
        Data inputData = this.getInputData();
        Bundle bundle = new Bundle();
        for (String key : inputData.getKeyValueMap().keySet()) {
            bundle.putString(key, inputData.getString(key));
        }
        return bundle;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Always returns success, whether or not the service start succeeds.
        Intent i = new Intent(this.context, KandyPushActionService.class);
        i.putExtras(this.getInputBundle());
        this.context.startService(i);
        // The wake lock is taken right after the service start is requested, so the device can
        // stay awake while the headless task begins.
        HeadlessJsTaskService.acquireWakeLockNow(this.context);
        return ListenableWorker.Result.success();
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        return super.getForegroundInfo();
    }
}
