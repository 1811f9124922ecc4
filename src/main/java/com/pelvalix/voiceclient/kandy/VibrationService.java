/*
 * Keeps ring vibration going while the service runs: each start calls
 * AlertManager.startRingVibrate, destroying the service stops vibration, and binding returns no
 * interface.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VibrationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        System.out.println("VibrationService onDestroy");
        super.onDestroy();
        AlertManager.stopVibrate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      AlertManager.startRingVibrate(getApplicationContext());

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and resumes vibration.
        return START_STICKY;
    }
}
