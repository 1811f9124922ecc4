package com.pelvalix.voiceclient.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;

import com.pelvalix.voiceclient.kandy.KandyPushService;

import x0.d_2;

/**
 * Worker that passes its input data to KandyPushService as string extras.
 */
public class FirebaseWorker extends Worker {

    private final Context context;

    public FirebaseWorker(Context productContext, WorkerParameters params) {
        super(productContext, params);
        this.context = productContext;
    }

    private Bundle getInputBundle() {
        androidx.work.b_2 inputData = this.g();
        Bundle bundle = new Bundle();
        for (String key : inputData.h().keySet()) {
            bundle.putString(key, inputData.i(key));
        }
        return bundle;
    }

    @Override
    public androidx.work.c_2.a_2 o() {
        // Always returns c_2.a_2.c(), whether or not the service start succeeds.
        Intent i = new Intent(this.context, KandyPushService.class);
        i.putExtras(this.getInputBundle());
        this.context.startService(i);
        com.facebook.react.c_2.c(this.context);
        return c_2.a_2.c();
    }

    @Override
    public d_2 p() {
        return super.p();
    }
}
