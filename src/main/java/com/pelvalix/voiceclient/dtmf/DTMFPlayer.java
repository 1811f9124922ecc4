/*
 * React Native module that plays a 300 ms DTMF tone for a digit, star or hash sent from
 * JavaScript. The constructor creates one ToneGenerator on the DTMF stream; if that throws, the
 * field stays null and play() does nothing. dtmfTone turns the input string into the tone code
 * that play passes to startTone.
 */
package com.pelvalix.voiceclient.dtmf;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DTMFPlayer extends ReactContextBaseJavaModule {

    private ToneGenerator mToneGenerator;

    /**
     * Neither listener method keeps any state.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    public DTMFPlayer(ReactApplicationContext reactContext) {
        super(reactContext);
        try {
            // MAX_VOLUME is 100, so tones play at volume 80.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME - 20);
        } catch (RuntimeException e) {
            Log.e("DTMFPlayer", "Exception caught while creating local tone generator", e);
            mToneGenerator = null;
        }
    }

    /**
     * Digits parse straight to their tone codes, since TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9; "*"
     * and "#" map to the star and pound constants; any other non-numeric string leaves the code at
     * 0.
     */
    private int dtmfTone(String input) {
        int inputCode = 0;
        try {
            inputCode = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            switch (input) {
                case "*":
                    inputCode = ToneGenerator.TONE_DTMF_S;
                    break;
                case "#":
                    inputCode = ToneGenerator.TONE_DTMF_P;
                    break;
            }
        }
        return inputCode;
    }

    @Override
    public String getName() {
        return "DTMFPlayer";
    }

    @ReactMethod
    public void play(String inputString) {
        int dtmf = this.dtmfTone(inputString);

        if (mToneGenerator != null) {
            try {
                // Tones last 300 ms; any exception from startTone is only logged at debug level.
                mToneGenerator.startTone(dtmf, 300);
            } catch (Exception e) {
                Log.d("DTMFPlayer", e.toString());
            }
        }
    }
}
