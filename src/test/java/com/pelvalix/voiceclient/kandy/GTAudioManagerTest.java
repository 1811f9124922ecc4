/*
 * Tests the GTAudioManager native module taken from the React instance manager. It covers
 * vibration and the ringtone, the Bluetooth query callbacks, and Bluetooth headset events
 * delivered to a JS listener. JUnit creates a new test instance per test, so the fields, including
 * the results list that gathers each callback's first argument in call order, start fresh each
 * time.
 */
package com.pelvalix.voiceclient.kandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GTAudioManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ReactInstanceManager reactInstanceManager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
  private final GTAudioManager audio = (GTAudioManager) reactInstanceManager.getNativeModule("GTAudioManager");
  private final List<Object> results = new ArrayList<>();

  @Test
  public void vibratesAndPlaysAndStopsRingtone() {
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    audio.startVibrate();
    assertTrue(shadowOf(vibrator).isVibrating());
    // ShadowMediaPlayer needs media info for a data source before it can play it; this registers a
    // 1000 ms clip with no preparation delay for the default ringtone URI.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    audio.playRingtone();
    // The playing ringtone is read from the static AlertManager.ringtone field.
    assertTrue(AlertManager.ringtone.isPlaying());
    audio.stopRingtone();
    assertFalse(AlertManager.ringtone.isPlaying());
    // stopRingtone must also stop the vibration started above.
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void answersBluetoothQueries() {
    // With no input devices the first query answers false. After a SCO input appears it answers
    // true, the device list shows type 7 (TYPE_BLUETOOTH_SCO), and isBluetoothAudioConnected still
    // answers false.
    audio.hasConnectedBluetoothDevices(args -> results.add(args[0]));
    shadowOf(app.getSystemService(AudioManager.class)).setInputDevices(Collections.singletonList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
    audio.hasConnectedBluetoothDevices(args -> results.add(args[0]));
    audio.connectedBluetoothDevices(args -> results.add(args[0].toString()));
    audio.isBluetoothAudioConnected(args -> results.add(args[0]));
    assertEquals(List.of(false, true, "[{label=robolectric, type=7}]", false), results);
  }

  @Test
  public void emitsBluetoothEventsOnHeadsetBroadcasts() {
    List<String> events = new ArrayList<>();
    // Only emitted event names are recorded; headless task starts are ignored.
    reactInstanceManager.addJsListener(new ReactInstanceManager.JsListener() {
      @Override
      public void onHeadlessJsTask(HeadlessJsTaskConfig task) {
      }

      @Override
      public void onEvent(String name, Object data) {
        events.add(name);
      }
    });
    BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    shadowOf(headset).addConnectedDevice(device);
    // The headset proxy holds a connected device before registration, so registerBluetoothEvents
    // finds it once the main looper is idled.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
    audio.registerBluetoothEvents();
    ShadowLooper.idleMainLooper();

    // The CONNECTED and CONNECTING broadcasts together yield a single BT_STATE_CHANGED. Starting
    // voice recognition on the device yields BT_AUDIO_CHANGED.
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTING));
    headset.startVoiceRecognition(device);
    ShadowLooper.idleMainLooper();
    assertEquals(List.of("BT_STATE_CHANGED", "BT_AUDIO_CHANGED"), events);
    // After voice recognition starts, the module reports Bluetooth audio as connected.
    audio.isBluetoothAudioConnected(args -> results.add(args[0]));
    assertEquals(List.of(true), results);

    // After unregistering, a further broadcast adds no event, so the count stays at 2.
    audio.unregisterBluetoothEvents();
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    ShadowLooper.idleMainLooper();
    assertEquals(2, events.size());
  }
}
