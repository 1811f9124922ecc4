package com.pelvalix.voiceclient.fcm;

import android.content.Context;

import com.pelvalix.voiceclient.kandy.KandyClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.n0_2;

import java.util.Map;

import sd.c_2;
import sd.d_2;

import x0.j_2;
import x0.r_2;

/**
 * Uses the same routing as KandyFCMService. Messages with notificationMessage are stored and
 * passed to FirebaseWorker, and all others fall through to the superclass.
 */
public class KandyFirebaseMessagingService extends FirebaseMessagingService {
    private static c_2 logger = d_2.j("FirebaseMessagingService");

    @Override
    public void q(n0_2 remoteMessage) {
        Map<String, String> data = remoteMessage.k();
        Context context = this.getApplicationContext();

        if (data.containsKey("notificationMessage")) {
            // Only messages this class handles are logged here.
            logger.g("onMessageReceived:" + data);
            KandyClient.pushPayloads.add(data);
            this.scheduleNotificationWork(context, remoteMessage);
        } else {
            super.q(remoteMessage);
        }
    }

    public void scheduleNotificationWork(Context context, n0_2 remoteMessage) {
        // Reads the value from the same message map that was stored in pushPayloads.
        String notificationMessage = remoteMessage.k().get("notificationMessage");
        androidx.work.b_2 inputData = new androidx.work.b_2.a_2().e("notificationMessage", notificationMessage).a();
        j_2 notificationWorkRequest = new j_2.a_2(FirebaseWorker.class).i(inputData).a();
        r_2.e(context).b(notificationWorkRequest).a();
    }
}
