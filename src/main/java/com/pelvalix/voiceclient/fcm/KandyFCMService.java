package com.pelvalix.voiceclient.fcm;

import android.content.Context;
import android.util.Log;

import com.pelvalix.voiceclient.kandy.KandyClient;
import com.google.firebase.messaging.n0_2;
import com.wix.reactnativenotifications.fcm.FcmInstanceIdListenerService;

import java.util.Map;

import x0.j_2;
import x0.r_2;

/**
 * Messages that carry a notificationMessage entry are handled here. All other messages go to the
 * superclass handler.
 */
public class KandyFCMService extends FcmInstanceIdListenerService {

    private void scheduleNotificationWork(Context context, String notificationMessage) {
        // Only the notificationMessage value goes to FirebaseWorker. The other keys stay in
        // pushPayloads.
        androidx.work.b_2 inputData = new androidx.work.b_2.a_2().e("notificationMessage", notificationMessage).a();
        j_2 notificationWorkRequest = new j_2.a_2(FirebaseWorker.class).i(inputData).a();
        r_2.e(context).b(notificationWorkRequest).a();
    }

    @Override
    public void q(n0_2 remoteMessage) {
        Map<String, String> data = remoteMessage.k();
        Context context = this.getApplicationContext();
        Log.v("KandyFCMService", "onMessageReceived:" + data.toString());
        if (data.containsKey("notificationMessage")) {
            // The full payload is added to pushPayloads before the work is queued.
            KandyClient.pushPayloads.add(data);
            this.scheduleNotificationWork(context, data.get("notificationMessage"));
        } else {
            super.q(remoteMessage);
        }
    }
}
