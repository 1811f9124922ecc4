/*
 * Builds the Android notifications for each stage of a voice call (incoming, connected, missed and
 * running in the background) from a Bundle whose keys are filled by createCallExtras,
 * createMissedCallExtras or the caller. Taps and buttons are PendingIntents: activity intents open
 * the app's launcher activity, and the incoming-call ones add an "action" extra of "answer" or
 * "none", while service intents send "reject" or "ignore" to KandyPushActionService. Apart from
 * the ignore intent, every PendingIntent takes its request code from one shared counter, and all
 * of them use the same flags. incomingCallBuilder holds the common incoming-call setup, which two
 * public methods finish in different ways, and connectedCallBuilder does the same for the two
 * connected-call variants. callWorkDataBuilder carries the same call fields as WorkManager Data.
 */
package com.pelvalix.voiceclient.kandy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import com.jaldalia.voiceapp.R;

import java.util.concurrent.atomic.AtomicInteger;

public class CallNotifications {

    /**
     * Builds a low-key notification for when the app runs in the background. VISIBILITY_SECRET
     * keeps it off the lock screen, and auto-cancel dismisses it once a tap has launched the app.
     * It matches buildSilentServiceNotification except for the badge count.
     */
    public static Notification buildBackgroundNotification(Context context, Bundle bundleData) {
      String channelId = context.getString(R.string.silent_notification_channel_id);

      String packageName = context.getPackageName();
      // A missing badgeNumber gives 0.
      int badgeNumber = bundleData.getInt("badgeNumber", 0);
      PendingIntent pendingIntent = createActivityPendingIntent(context, context.getPackageManager().getLaunchIntentForPackage(packageName));

      Notification silentNotification = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_stat_notify_call)
        .setAutoCancel(true)
        .setContentTitle("Running in background")
        .setOngoing(false)
        .setNumber(badgeNumber)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setContentIntent(pendingIntent)
        .build();

      return silentNotification;
    }


    /**
     * Returns a builder rather than a Notification, so each of the two connected-call variants can
     * attach its own custom view before building. The notification is ongoing and not
     * auto-cancelled, so it stays until code cancels it.
     */
    public static NotificationCompat.Builder connectedCallBuilder(Context context, Bundle bundle) {
    String channelId = context.getString(R.string.connected_notification_channel_id);

    String packageName = context.getPackageName();

    PackageManager pm = context.getPackageManager();
    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

    // The content intent and the full-screen intent wrap the same launch intent, but each call to
    // createActivityPendingIntent gives it a separate request code.
    PendingIntent fullScreenPendingIntent = createActivityPendingIntent(context, launchIntent);

    // Used as ticker text. It is null when the bundle has no duration, because createCallExtras
    // leaves the key out then.
    String duration = bundle.getString("duration");

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
      .setDefaults(Notification.DEFAULT_ALL)
      .setSmallIcon(R.drawable.ic_stat_notify_call)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory("call")
      .setAutoCancel(false)
      .setTicker(duration)
      .setContentIntent(createActivityPendingIntent(context, launchIntent))
      .setFullScreenIntent(fullScreenPendingIntent, true);

      return builder;
    }

    /**
     * Fills the connected-call layout with the caller's name and the duration string. The image is
     * set only when thumbnailPath is present; otherwise the layout keeps its own default image.
     */
    public static Notification buildConnectedCallNotification(Context context, Bundle bundle) {

      String displayName = bundle.getString("displayName");
      String thumbnailPath = bundle.getString("thumbnailPath");
      String duration = bundle.getString("duration");

      String packageName = context.getPackageName();

      RemoteViews connectedCallLayout =
              new RemoteViews(packageName, R.layout.connected_call_notification);

      if (thumbnailPath != null) {
          Uri uri = Uri.parse(thumbnailPath);
          connectedCallLayout.setImageViewUri(R.id.content_image, uri);
      }
      
      connectedCallLayout.setTextViewText(R.id.content_title, displayName);
      connectedCallLayout.setTextViewText(R.id.content_subtitle, duration);

      return connectedCallBuilder(context, bundle)
        .setCustomContentView(connectedCallLayout)
        .build();
    }


    /**
     * Same as buildConnectedCallNotification, except that topContent gets the
     * semi_circle_bg_shape_red background. RemoteViews.setInt applies it by calling
     * setBackgroundResource on the remote view.
     */
    public static Notification buildConnectedCallNotificationWithBackground(Context context, Bundle bundle) {
      String displayName = bundle.getString("displayName");
      String thumbnailPath = bundle.getString("thumbnailPath");
      String duration = bundle.getString("duration");
      String packageName = context.getPackageName();
      RemoteViews connectedCallLayout =
              new RemoteViews(packageName, R.layout.connected_call_notification);
      connectedCallLayout.setInt(R.id.topContent, "setBackgroundResource", R.drawable.semi_circle_bg_shape_red);

      if (thumbnailPath != null) {
          Uri uri = Uri.parse(thumbnailPath);
          connectedCallLayout.setImageViewUri(R.id.content_image, uri);
      }
      connectedCallLayout.setTextViewText(R.id.content_title, displayName);
      connectedCallLayout.setTextViewText(R.id.content_subtitle, duration);

      return connectedCallBuilder(context, bundle)
        .setCustomContentView(connectedCallLayout)
        .build();
    }

    /**
     * Builds the delete intent of the incoming-call notification, so dismissing it sends action
     * "ignore" with the call's extras to KandyPushActionService.
     */
    private static PendingIntent createIgnoreCallIntent(Context context, Bundle bundle) {
      Intent ignoreIntent = new Intent(context, KandyPushActionService.class);

      // Copying the bundle keeps the "action" key out of the caller's bundle, which
      // incomingCallBuilder reuses for its other intents.
      Bundle tmpBundle = new Bundle(bundle);
      tmpBundle.putString("action", "ignore");
      ignoreIntent.putExtras(tmpBundle);

      // This PendingIntent uses a fixed request code instead of the counter. Every call therefore
      // returns the same PendingIntent, since extras do not count toward Intent equality, and
      // FLAG_UPDATE_CURRENT replaces its extras with those of the newest call.
      return PendingIntent.getService(
          context, 
          R.integer.incomingCallId, 
          ignoreIntent, 
          pendingIntentFlags());
    }

    /** Request codes: the clock truncated to int at first use, one up for each PendingIntent. */
    private static final AtomicInteger requestCodes = new AtomicInteger((int)System.currentTimeMillis());

    /**
     * Different request codes keep intents that differ only in extras (such as "answer" versus
     * "none") as separate PendingIntents. Each call takes the next code, so no two share one.
     */
    private static PendingIntent createActivityPendingIntent(Context context, Intent intent) {
      return PendingIntent.getActivity(
          context, 
          requestCodes.getAndIncrement(), 
          intent, 
          pendingIntentFlags());
    }

    /**
     * From Android 12 (S), creating a PendingIntent without a mutability flag fails, so
     * FLAG_MUTABLE is added there. On every version, FLAG_UPDATE_CURRENT makes a matching existing
     * PendingIntent take the new extras.
     */
    private static int pendingIntentFlags() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
          PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
          PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Service counterpart of createActivityPendingIntent, drawing from the same requestCodes
     * counter.
     */
    private static PendingIntent createServicePendingIntent(Context context, Intent intent) {
        return PendingIntent.getService(
            context, 
            requestCodes.getAndIncrement(), 
            intent, 
            pendingIntentFlags());
      }

    /**
     * Adds a full-screen intent to the incomingCallBuilder result: a launch intent with action
     * "none", so the full-screen UI opens the app without answering the call.
     */
    public static Notification buildIncomingCallNotification(Context context, Bundle bundle) {
      NotificationCompat.Builder builder = incomingCallBuilder(context, bundle);

      String packageName = context.getPackageName();

      PackageManager pm = context.getPackageManager();
      Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
      Bundle tmpBundle = new Bundle(bundle);
      tmpBundle.putString("action", "none");
      launchIntent.putExtras(tmpBundle); 
      // NEW_TASK is required to start an activity from a PendingIntent outside an activity.
      // Combined with CLEAR_TASK, it clears the app's existing task before the activity starts.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // true marks the notification as urgent, so it can appear heads-up when the system does not
      // show the full-screen UI.
      builder.setFullScreenIntent(createActivityPendingIntent(context, launchIntent), true);

      return builder.build();
    }

    /**
     * Sets up everything the incoming-call notifications share: three copies of one layout for the
     * normal, heads-up and expanded views, answer and reject buttons, a tap intent, a delete
     * intent, and ring sound with vibration.
     */
    @SuppressLint("ResourceAsColor")
    private static NotificationCompat.Builder incomingCallBuilder(Context context, Bundle bundle) {
      String displayName = bundle.getString("displayName");
      String thumbnailPath = bundle.getString("thumbnailPath");
      String callerId = bundle.getString("title");
      String packageName = context.getPackageName();

      // Three separate RemoteViews are needed because each view slot gets different visibility
      // settings, even though all three inflate incoming_call_notification.
      RemoteViews incomingCallLayout =
              new RemoteViews(packageName, R.layout.incoming_call_notification);
      RemoteViews collapsedIncomingCallLayout =
              new RemoteViews(packageName, R.layout.incoming_call_notification);
      RemoteViews bigIncomingLayout =
              new RemoteViews(packageName, R.layout.incoming_call_notification);
      
      if (thumbnailPath != null) {
          Uri uri = Uri.parse(thumbnailPath);
          incomingCallLayout.setImageViewUri(R.id.content_image, uri);
          collapsedIncomingCallLayout.setImageViewUri(R.id.content_image, uri);
          bigIncomingLayout.setImageViewUri(R.id.content_image, uri);
      }

      // With several calls at once, the answer and reject controls are hidden in the heads-up and
      // expanded views. The normal view hides them in every case.
      boolean isMultiCalls = bundle.getBoolean("isMultiCalls", false);
      if (isMultiCalls) {
        collapsedIncomingCallLayout.setViewVisibility(R.id.control_layout, View.GONE);
        bigIncomingLayout.setViewVisibility(R.id.control_layout, View.GONE);
      }

      // The normal view sets callerId as content_title but hides that view, so only displayName
      // shows. The heads-up view also hides the title, and only the expanded view shows both
      // lines.
      incomingCallLayout.setTextViewText(R.id.content_title, callerId);
      incomingCallLayout.setViewVisibility(R.id.content_title, View.GONE);
      incomingCallLayout.setTextViewText(R.id.content_subtitle, displayName);
      incomingCallLayout.setViewVisibility(R.id.control_layout, View.GONE);

      collapsedIncomingCallLayout.setViewVisibility(R.id.content_title, View.GONE);
      collapsedIncomingCallLayout.setTextViewText(R.id.content_subtitle, displayName);

      bigIncomingLayout.setTextViewText(R.id.content_title, callerId);
      bigIncomingLayout.setTextViewText(R.id.content_subtitle, displayName);

      // setViewLayoutHeight and setViewLayoutMargin exist only from Android 12, so older versions
      // keep the layout's own sizes. On newer versions the expanded view gets a 72 dp top area, a
      // 20 dp margin value and a 40 dp control row.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        bigIncomingLayout.setViewLayoutHeight(R.id.topContent, 72, TypedValue.COMPLEX_UNIT_DIP);
        bigIncomingLayout.setViewLayoutMargin(R.id.topContent, 3, 20, TypedValue.COMPLEX_UNIT_DIP);
        bigIncomingLayout.setViewLayoutHeight(R.id.control_layout, 40, TypedValue.COMPLEX_UNIT_DIP);
      }

      // Each action builds its own copy of the bundle. The answer, reject, none and ignore intents
      // therefore carry the same call extras but distinct action values.
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      Bundle tmpBundle = new Bundle(bundle);
      tmpBundle.putString("action", "answer");
      launchIntent.putExtras(tmpBundle);
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // One PendingIntent serves the answer button in all three layouts, and the reject
      // PendingIntent below is shared the same way.
      PendingIntent answerPendingIntent = createActivityPendingIntent(context, launchIntent);
      incomingCallLayout.setOnClickPendingIntent(R.id.answer_call_button, answerPendingIntent);
      collapsedIncomingCallLayout.setOnClickPendingIntent(R.id.answer_call_button, answerPendingIntent);
      bigIncomingLayout.setOnClickPendingIntent(R.id.answer_call_button, answerPendingIntent);

      // Reject is handled by KandyPushActionService without opening an activity.
      Intent intentService = new  Intent(context, KandyPushActionService.class);
      Bundle bundleRejectService = new Bundle(bundle);
      bundleRejectService.putString("action", "reject");
      intentService.putExtras(bundleRejectService);

      PendingIntent rejectPendingIntent = createServicePendingIntent(context, intentService);
      incomingCallLayout.setOnClickPendingIntent(R.id.reject_call_button, rejectPendingIntent);
      collapsedIncomingCallLayout.setOnClickPendingIntent(R.id.reject_call_button, rejectPendingIntent);
      bigIncomingLayout.setOnClickPendingIntent(R.id.reject_call_button, rejectPendingIntent);

      // Tapping the body of the notification opens the app with action "none".
      Intent incomingCallIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
      Bundle tmpBundleForIncoming = new Bundle(bundle);
      tmpBundleForIncoming.putString("action", "none");
      incomingCallIntent.putExtras(tmpBundleForIncoming);
      incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent incomingCallPendingIntent = createActivityPendingIntent(context, incomingCallIntent);
  
      // Incoming calls use the default channel. On Android 8 and later, the channel's settings
      // rather than the sound, vibration and priority set below decide how the notification
      // alerts.
      String INCOMING_CALL_NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);

      PendingIntent ignoreCallPendingIntent = createIgnoreCallIntent(context, bundle);

      // The ringtone plays on the ring stream. The vibration pattern {0, 1000, 1000} means no
      // delay, then 1000 ms on and 1000 ms off.
      Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, INCOMING_CALL_NOTIFICATION_CHANNEL_ID);
      // setContent and setCustomContentView both set the normal view to incomingCallLayout.
      // DecoratedCustomViewStyle wraps the custom views in the system's header and frame.
      // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once when it backs a foreground
      // service.
      builder
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.drawable.ic_stat_notify_call)
        .setSound(uri, AudioManager.STREAM_RING)
        .setVibrate(new long[] {0, 1000, 1000})
        .setContentTitle(callerId)
        .setContentText(displayName)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory("call")
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setTicker(callerId)
        .setAutoCancel(false)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
        .setContent(incomingCallLayout)
        .setCustomContentView(incomingCallLayout)
        .setCustomHeadsUpContentView(collapsedIncomingCallLayout)
        .setCustomBigContentView(bigIncomingLayout)
        .setContentIntent(incomingCallPendingIntent)
        .setDeleteIntent(ignoreCallPendingIntent)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          new Notification.DecoratedMediaCustomViewStyle();
        }

      // Context.getColor exists only from API 23 (M), which is why the check is needed. The colour
      // comes from default_bg.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        builder.setColor(context.getColor(R.color.default_bg));
        builder.setColorized(true);
      }


      return builder;
    }

    /**
     * Packs the keys that buildMissedCallNotification reads. That builder does not read event or
     * thumbnailPath.
     */
    public static Bundle createMissedCallExtras(String event, String title, String displayName, String thumbnailPath, int numMissedCall) {
      Bundle bundle = new Bundle();
      bundle.putString("event", event);
      bundle.putString("title", title);
      bundle.putString("displayName", displayName);
      bundle.putString("thumbnailPath", thumbnailPath);
      bundle.putInt("numMissedCall", numMissedCall);
      return bundle;
    }

    /**
     * A tap opens the app and auto-cancel then dismisses the notification. numMissedCall is 0 when
     * absent and becomes the notification's number.
     */
    public static Notification buildMissedCallNotification(Context context, Bundle bundle) {
      String callerId = bundle.getString("title");
      String displayName = bundle.getString("displayName");
      int numMissedCall = bundle.getInt("numMissedCall");
      String packageName = context.getPackageName();

      String MISSED_CALL_NOTIFICATION_CHANNEL_ID = context.getString(R.string.missed_call_notification_channel_id);

      PackageManager pm = context.getPackageManager();
      Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

      // The same drawable serves as the small icon and, decoded to a Bitmap, as the large icon.
      Bitmap missedCallLargeIcon = BitmapFactory.decodeResource(context.getResources(),
      R.drawable.ic_missed_call);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MISSED_CALL_NOTIFICATION_CHANNEL_ID);
      builder
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.drawable.ic_missed_call)
        .setLargeIcon(missedCallLargeIcon)
        .setNumber(numMissedCall)
        .setContentTitle(callerId)
        .setContentText(displayName)
        .setOngoing(false)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory("call")
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(createActivityPendingIntent(context, launchIntent));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        builder.setColor(context.getColor(R.color.default_bg));
        builder.setColorized(true);
      }
 
      return builder.build();
    }

    /**
     * duration is put only when non-null. Without it the key is absent, and getString("duration")
     * returns null in the connected-call builders.
     */
    public static Bundle createCallExtras(
      String event, String title, String callId, String displayName, String thumbnailPath, String duration) {
      Bundle bundle = new Bundle();
      bundle.putString("event", event);
      bundle.putString("title", title);
      bundle.putString("callId", callId);
      bundle.putString("displayName", displayName);
      bundle.putString("thumbnailPath", thumbnailPath);

      if (null != duration) {
        bundle.putString("duration", duration);
      }

      return bundle;
    }

    public static Data createCallWorkData(
        String event, String title, String callId, String displayName, String thumbnailPath, String duration) {

      return callWorkDataBuilder(event, title, callId, displayName, thumbnailPath, duration).build();
    }

    /**
     * Returned unbuilt so callers can add more keys before building; createCallWorkData builds it
     * directly.
     */
    public static Data.Builder callWorkDataBuilder(
        String event, String title, String callId, String displayName, String thumbnailPath, String duration) {
          Data.Builder builder =  new Data.Builder()
                .putString("event", event)
                .putString("title", title)
                .putString("callId", callId)
                .putString("displayName", displayName)
                .putString("thumbnailPath", thumbnailPath)
                .putString("duration", duration);

          if (null != duration) {
            builder.putString("duration", duration);
          }

      return builder;
    }

    /**
     * Same as the incoming-call notification, but with no full-screen intent and not ongoing. The
     * user can swipe it away, which fires the ignore delete intent.
     */
    public static Notification buildSilentIncomingCallNotification(Context context, Bundle bundle) {
      NotificationCompat.Builder builder = incomingCallBuilder(context, bundle);
      builder.setOngoing(false);
      return builder.build();
    }

    /**
     * Same as buildBackgroundNotification, except that no badge count is set.
     */
    public static Notification buildSilentServiceNotification(Context context) {
      String channelId = context.getString(R.string.silent_notification_channel_id);

      String packageName = context.getPackageName();
      PendingIntent pendingIntent = createActivityPendingIntent(context, context.getPackageManager().getLaunchIntentForPackage(packageName));

      Notification silentNotification = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_stat_notify_call)
        .setAutoCancel(true)
        .setContentTitle("Running in background")
        .setOngoing(false)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setContentIntent(pendingIntent)
        .build();

      return silentNotification;
    }

 
}
