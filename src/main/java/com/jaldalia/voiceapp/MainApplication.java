/*
 * Sets up the React Native host with its extra native packages, and at startup configures logback
 * to write both to a rolling file under the app's files directory and to logcat. It then deletes
 * three old notification channel ids and creates four call and notification channels whose ids
 * come from string resources. onCreate runs these steps in a fixed order: native library loading,
 * logging setup, channel deletion, then channel creation. registerReceiver is overridden so every
 * receiver registered through this Application context on API 33 and above is registered as not
 * exported.
 */
package com.jaldalia.voiceapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pelvalix.voiceclient.kandy.KandyPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import org.slf4j.LoggerFactory;

import nativemodules.NativeModulePackage;
import extramodules.ExtraModulePackage;

public class MainApplication extends Application implements ReactApplication {
  /**
   * With developer support off, React Native runs the bundled JavaScript instead of contacting a
   * development server.
   */
  private final ReactNativeHost reactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked yet are added manually here
          packages.add(new KandyPackage());
          // These packages are appended after the autolinked list, so their native modules are
          // registered together with those.
          packages.add(new NativeModulePackage());
          packages.add(new ExtraModulePackage());

          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          // Name of the JavaScript entry module, "index", that the bundle is built from.
          return "index";
        }

        @Override
        protected JSIModulePackage createJSIModulePackage() {
          // Supplies the Reanimated JSI module package to the React Native runtime.
          return new ReanimatedJSIModulePackage();
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  private static String tag = "MainApplication";
  private static org.slf4j.Logger logger = LoggerFactory.getLogger(MainApplication.class);

  /**
   * Display names the user sees in the system notification settings; the channel ids themselves
   * come from string resources.
   */
  private static String incomingCallsChannelName = "Incoming Calls";
  private static String ongoingCallsChannelName = "Ongoing Calls";
  private static String missedCallsChannelName = "Missed Calls";
  private static String notificationsChannelName = "Notifications";

  private void configureLogging() {
    // acquire the current logger context and stop logging
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    // Stopping the logback context resets it and removes any earlier appenders, so the appenders
    // below are the only ones attached.
    loggerContext.stop();

    // output layout
    PatternLayoutEncoder rollingFileLayout = new PatternLayoutEncoder();
    rollingFileLayout.setContext(loggerContext);
    rollingFileLayout.setPattern("%d{yyyyMMdd_HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
    // An encoder has to be started before an appender that uses it can write.
    rollingFileLayout.start();
    //
    // file appender and rolling policy
    //
    String path = getFilesDir().getAbsolutePath() + "/log";
    String fileName = path + "/app.log";
    RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
    rollingFileAppender.setContext(loggerContext);
    rollingFileAppender.setFile(fileName);
    rollingFileAppender.setEncoder(rollingFileLayout);

    // daily rolling, 7 files kept, 10mb each
    SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
    // Rolled files carry the day in yyyyMMdd form plus an index %i that counts up within one day
    // each time the file reaches 10 MB, so the third file of a day ends in ".2.log".
    rollingPolicy.setFileNamePattern(path + "/app_%d{yyyyMMdd}.%i.log");
    // With a daily file name pattern, the history of 7 counts days of files, not single files.
    rollingPolicy.setMaxHistory(7);
    rollingPolicy.setMaxFileSize(FileSize.valueOf("10mb"));
    // Old files beyond the history are removed only when a rollover happens, not when the app
    // starts.
    rollingPolicy.setCleanHistoryOnStart(false);
    // The policy needs its parent appender set before it starts, so it can work with the active
    // file name.
    rollingPolicy.setParent(rollingFileAppender);
    rollingPolicy.setContext(loggerContext);
    rollingPolicy.start();
    rollingFileAppender.setRollingPolicy(rollingPolicy);
    // The appender is started only after the started policy has been attached.
    rollingFileAppender.start();
    //
    // console appender
    //
    PatternLayoutEncoder consoleLayout = new PatternLayoutEncoder();
    consoleLayout.setContext(loggerContext);
    consoleLayout.setPattern("[%thread] %msg%n");
    consoleLayout.start();

    LogcatAppender consoleAppender = new LogcatAppender();
    consoleAppender.setContext(loggerContext);
    consoleAppender.setEncoder(consoleLayout);
    consoleAppender.start();
    //
    // add the newly created appenders to the root logger
    Logger root = (Logger) LoggerFactory.getLogger("ROOT");
    // TRACE lets every level through, so all events reach both the file and logcat.
    root.setLevel(Level.TRACE);
    root.addAppender(rollingFileAppender);
    root.addAppender(consoleAppender);
  }

  private void createConnectedChannel() {
    // Create channel to show notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // High importance without sound, vibration or lights, so ongoing-call notifications show
      // prominently but silently.
      CharSequence name = MainApplication.ongoingCallsChannelName;
      String channelId = getString(R.string.connected_notification_channel_id);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.setVibrationPattern(new long[] { 0L });
      mChannel.enableVibration(false);
      mChannel.enableLights(false);
      mChannel.setSound(null,null);
      mChannel.setSound(null,null);
      mChannel.setShowBadge(true);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  /**
   * Missed-call notifications vibrate with the system default pattern but play no sound.
   */
  private void createMissedCallChannel() {
    // Create channel to show notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = MainApplication.missedCallsChannelName;
      String channelId = getString(R.string.missed_call_notification_channel_id);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.enableVibration(true);
      mChannel.setSound(null,null);
      mChannel.setShowBadge(true);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  private void createDefaultChannel() {
    // Create channel to show notifications.
    Log.d(tag, "Create Default Notification Channel");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The ringtone URI and ringtone usage make incoming-call notifications play the phone's
      // ringtone rather than a short notification sound.
      Uri ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .build();

      CharSequence name = MainApplication.incomingCallsChannelName;
      String channelId = getString(R.string.default_notification_channel_id);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.enableVibration(true);
      mChannel.setSound(ringtoneUri, audioAttributes);
      // Pattern values alternate wait and vibrate times in milliseconds: no delay, 1000 ms of
      // vibration, then 1000 ms of pause.
      mChannel.setVibrationPattern(new long[] { 0L, 1000L, 1000L });
      mChannel.setShowBadge(true);
      mChannel.setBypassDnd(true);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  private void createSilentChannel() {
    // Create channel to show notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = MainApplication.notificationsChannelName;
      String channelId = getString(R.string.silent_notification_channel_id);
      // Default importance with VISIBILITY_SECRET keeps general notifications quiet and hidden on
      // a secure lock screen.
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.setVibrationPattern(
          new long[] { 0L });
      mChannel.enableVibration(false);
      mChannel.enableLights(false);
      mChannel.setSound(null,null);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  /**
   * Runs before the channels are created in onCreate, so a new channel whose resource id matched
   * one of these ids would be created again after this deletion.
   */
  private void deleteLegacyChannels() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Delete the old channels
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.deleteNotificationChannel("channel_01");
      notificationManager.deleteNotificationChannel("channel_silent");
      notificationManager.deleteNotificationChannel("channel_connected");
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries have to be loadable before the React instance manager is created on the
    // next line.
    SoLoader.init(this, /* native exopackage */ false);
    // Calling getReactInstanceManager creates the React instance manager here, during application
    // start, if it doesn't exist yet.
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    configureLogging();

    deleteLegacyChannels();
    createDefaultChannel();
    createSilentChannel();
    createConnectedChannel();
    createMissedCallChannel();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The overlay permission result is only logged, not acted on.
      Boolean canPopup = Settings.canDrawOverlays(this);
      Log.v(MainApplication.tag, "canPopup:" + canPopup);
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Below API 33 the call falls through to the two-argument overload without any export flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // API level 33 and above require an explicit export flag (not exported: system and own broadcasts only)
      return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    return super.registerReceiver(receiver, filter);
  }

  private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
