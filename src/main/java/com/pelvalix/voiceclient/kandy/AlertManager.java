/*
 * Plays the device's default ringtone and runs repeating vibration patterns to alert the user,
 * using one shared static Ringtone and Vibrator. The start methods create these objects from the
 * given Context on first use and reuse them after that. Both vibration starters cancel any running
 * pattern before they start their own, and stopVibrate cancels it and drops the Vibrator.
 * stopRingtone stops playback but keeps the Ringtone, so later calls replay the same sound.
 */
package com.pelvalix.voiceclient.kandy;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager {

    /**
     * Shared by both vibration starters and set back to null by stopVibrate, so the next start
     * fetches the system service again.
     */
    public static Vibrator vibrator = null;
    /**
     * Created once from the Context of the first playRingtone call and never cleared.
     */
    public static Ringtone ringtone = null;
    private static Logger logger = LoggerFactory.getLogger("AlertManager");

    public static void playRingtone(Context context) {

        logger.info("PlayRingtone");

        if (ringtone == null) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, sound);
        }

        // A second call while the sound plays leaves it alone instead of restarting it.
        if (!ringtone.isPlaying()) {
            logger.info("PlayRingtone");
            ringtone.play();
        } else {
            logger.info("Ringtone still playing");
        }

    }

    public static void startVibrate(Context context) {


        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator.cancel();
        }


        // Waveform timings alternate off and on, starting with off: wait 0 ms, buzz 200 ms, pause
        // 1000 ms, a 1.2 s cycle.
        long[] mVibratePattern = new long[]{0, 200, 1000};

        // Android Version > = API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A repeat index of 0 loops the whole pattern from the start until cancel() is called.
            VibrationEffect effect = VibrationEffect.createWaveform(mVibratePattern, 0);
            vibrator.vibrate(effect);

        } else {

            vibrator.vibrate(mVibratePattern, 0);

        }

    }

    public static void startRingVibrate(Context context) {

        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator.cancel();
        }


        // A longer pulse than startVibrate uses: buzz 1000 ms, pause 1500 ms, repeating every 2.5
        // s.
        long[] mVibratePattern = new long[]{0, 1000, 1500};

        // Android Version > = API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            VibrationEffect effect = VibrationEffect.createWaveform(mVibratePattern, 0);
            vibrator.vibrate(effect);

        } else {

            vibrator.vibrate(mVibratePattern, 0);

        }

    }

    public static void stopRingtone() {

        logger.info("stopRingtone");

        if(ringtone != null) {
            ringtone.stop();
        }

    }

    public static void stopVibrate() {

        System.out.println("AlertManager StopVibrate");
        if(vibrator != null) {

            vibrator.cancel();
            vibrator = null;

        }

    }

}
