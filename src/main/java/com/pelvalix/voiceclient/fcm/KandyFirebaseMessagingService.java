/*
 * Same routing as KandyFCMService, but on the plain FirebaseMessagingService base. Messages with a
 * notificationMessage key are logged, saved to KandyClient.pushPayloads and handed to a
 * FirebaseWorker. All others go to the base class.
 */
package com.pelvalix.voiceclient.fcm;

import android.content.Context;

import com.pelvalix.voiceclient.kandy.KandyClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class KandyFirebaseMessagingService extends FirebaseMessagingService {
    private static Logger logger = LoggerFactory.getLogger("FirebaseMessagingService");

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Context context = this.getApplicationContext();

        if (data.containsKey("notificationMessage")) {
            // Only diverted messages are logged here; the rest pass through without a log line.
            logger.info("onMessageReceived:" + data);
            KandyClient.pushPayloads.add(data);
            this.scheduleNotificationWork(context, remoteMessage);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    /**
     * Reads notificationMessage from the message again and enqueues a one-time FirebaseWorker with
     * it as input. The future from getResult() is not awaited.
     */
    public void scheduleNotificationWork(Context context, RemoteMessage remoteMessage) {
        String notificationMessage = remoteMessage.getData().get("notificationMessage");
        Data inputData = new Data.Builder().putString("notificationMessage", notificationMessage).build();
        OneTimeWorkRequest notificationWorkRequest = new OneTimeWorkRequest.Builder(FirebaseWorker.class).setInputData(inputData).build();
        WorkManager.getInstance(context).enqueue(notificationWorkRequest).getResult();
    }
}
