/*
 * Plays five keys through the DTMFPlayer native module taken from the React instance manager. It
 * checks the tone types and duration that Robolectric's ToneGenerator shadow records.
 */
package com.pelvalix.voiceclient.dtmf;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactApplication;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DTMFPlayerTest {

  @Test
  public void playsToneForEachKey() {
    DTMFPlayer player = (DTMFPlayer) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getNativeModule("DTMFPlayer");
    for (String key : new String[] {"0", "5", "9", "*", "#"}) {
      player.play(key);
    }
    List<Integer> tones = ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).collect(Collectors.toList());
    // Digits map to tone types equal to the digit, while "*" and "#" map to ToneGenerator's
    // TONE_DTMF_S (10) and TONE_DTMF_P (11).
    assertEquals(List.of(0, 5, 9, 10, 11), tones);
    // Each key is expected to sound for 300 ms; only the first tone's duration is checked.
    assertEquals(Duration.ofMillis(300), ShadowToneGenerator.getPlayedTones().get(0).duration());
  }
}
