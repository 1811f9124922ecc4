/*
 * FCM listener that diverts messages carrying a notificationMessage key. For those, the raw data
 * map is appended to KandyClient.pushPayloads and a one-time FirebaseWorker is enqueued with that
 * message as its only input. Every other message goes to the parent listener's handling.
 */
package com.pelvalix.voiceclient.fcm;

import android.content.Context;
import android.util.Log;

import com.pelvalix.voiceclient.kandy.KandyClient;
import com.google.firebase.messaging.RemoteMessage;
import com.wix.reactnativenotifications.fcm.FcmInstanceIdListenerService;

import java.util.Map;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class KandyFCMService extends FcmInstanceIdListenerService {

    private void scheduleNotificationWork(Context context, String notificationMessage) {
        Data inputData = new Data.Builder().putString("notificationMessage", notificationMessage).build();
        OneTimeWorkRequest notificationWorkRequest = new OneTimeWorkRequest.Builder(FirebaseWorker.class).setInputData(inputData).build();
        // getResult() only returns the enqueue future; nothing waits on it, so this call does not
        // block.
        WorkManager.getInstance(context).enqueue(notificationWorkRequest).getResult();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Context context = this.getApplicationContext();
        Log.v("KandyFCMService", "onMessageReceived:" + data.toString());
        if (data.containsKey("notificationMessage")) {
            // The payload is stored before the work is enqueued, so it is already in the list when
            // the worker runs.
            KandyClient.pushPayloads.add(data);
            this.scheduleNotificationWork(context, data.get("notificationMessage"));
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }
}
