/*
 * Exposes to React Native a draggable floating overlay that shows an ongoing call's image, title
 * and subtitle over other apps. show adds the window only when overlay permission is granted and
 * none is attached. It also starts a 500 ms timer that repeatedly asks UpdateNotificationService
 * to refresh the call notification while the window exists. hide, hideWithDelay, show, stopTimer
 * and updateContent are synchronized on the module, so they share ongoingCallViewGroup, timer and
 * hideTimer safely with the delayed-hide timer thread. hide also stops OngoingCallService, while
 * startForegroundService must be called on its own because show never starts it.
 */
package com.pelvalix.voiceclient.kandy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jaldalia.voiceapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class OngoingCallWindowModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String MODULE_NAME = "OngoingCallWindow";
    private WindowManager windowManager;
    /**
     * Non-null exactly while the overlay is attached, and show, hide, updateContent and the update
     * timer all test it.
     */
    private ViewGroup ongoingCallViewGroup;
    private WindowManager.LayoutParams floatWindowLayoutParam;
    private TextView floatingView;
    private int layoutType;
    /**
     * Repeating notification-update timer, cancelled by hide only when a window was attached, or
     * by stopTimer.
     */
    private Timer timer;
    /**
     * Bound to the main looper so work from timer threads is posted to the UI thread.
     */
    private Handler handler;
    /**
     * Pending delayed hide. show and hide cancel it and clear it.
     */
    private Timer hideTimer;
    private AlertDialog dialog;

    public OngoingCallWindowModule(ReactApplicationContext reactContext) {
        super(reactContext);
        windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Below API 23 overlays need no runtime grant. From API 23 on, the result comes from
     * Settings.canDrawOverlays.
     */
    private boolean checkOverlayDisplayPermission() {


        // Android versions before 6.0 don't require permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        } else {

            if (Settings.canDrawOverlays(getReactApplicationContext())) {

                return true;

            }

        }

        return false;
    }

    /**
     * Scans the running services for one whose class name matches OngoingCallService, which keeps
     * the start and stop calls from repeating.
     */
    private boolean isOngoingServiceRunning() {
        ActivityManager manager = (ActivityManager) getReactApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OngoingCallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Null arguments fall back to the built-in English title, message and button labels. The built
     * dialog is kept in the dialog field.
     */
    private void requestOverlayDisplayPermission(String title, String msg, String btnOk, String btnCancel) {
        final Activity activity = this.getCurrentActivity();
        // With no activity in front there is nothing to show the dialog over.
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(title == null ? "Screen Overlay Permission needed" : title);

        if(msg != null){
            builder.setMessage(msg);
        } else {
            builder.setMessage("Enable 'Display over other apps' from System Settings");
        }

        btnCancel = btnCancel == null ? "CANCEL" : btnCancel;
        btnOk = btnOk == null ? "OPEN SETTINGS" : btnOk;

        builder.setPositiveButton(btnOk,
                (dialog, which) -> {
                    // The "package:" URI opens the overlay permission screen for this app only.
                    Uri uri = Uri.parse("package:" + this.getReactApplicationContext().getPackageName());
                    Intent myIntent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                    // A negative request code makes this behave like startActivity, so no result
                    // comes back to the activity.
                    activity.startActivityForResult(myIntent, -1);
                });

        builder.setNegativeButton(btnCancel,
                (dialog, which) -> {
                    dialog.dismiss();
                });

        this.dialog = builder.create();
        this.dialog.show();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public synchronized void hide() {
        stopForegroundService();
        if (ongoingCallViewGroup != null) {
            windowManager.removeView(ongoingCallViewGroup);
            ongoingCallViewGroup = null;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
    }

    @ReactMethod
    public synchronized void hideWithDelay(double delay) {
        // Only the first pending delayed hide counts, and later calls are ignored until it fires
        // or is cancelled. The delay is in ms and truncated, so 1500.9 gives 1500. hide() then
        // runs on the timer's thread, holding the module's lock, unless a show or hide came first.
        if (this.hideTimer == null) {
            this.hideTimer = new Timer();
            this.hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (OngoingCallWindowModule.this) {
                        if (OngoingCallWindowModule.this.hideTimer != null) {
                            OngoingCallWindowModule.this.hide();
                        }
                    }
                }
            }, (long) delay);
        }
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Removes the overlay when the React host is destroyed so the window is not left attached.
        hide();
    }

    @ReactMethod
    public void requestPermission(String title, String msg, String btnOk, String btnCancel) {
        if(!this.checkOverlayDisplayPermission()) {
            this.requestOverlayDisplayPermission(title, msg, btnOk, btnCancel);
        }
    }

    @ReactMethod
    public synchronized void show(String imageUri, String title, String subtitle) {
        if (!this.checkOverlayDisplayPermission()) {
            return;
        }
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
        if (this.ongoingCallViewGroup == null) {
            System.out.println("Start foreground service ongoing call");

            LayoutInflater inflater = (LayoutInflater) getReactApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.ongoingCallViewGroup = (ViewGroup) inflater
                    .inflate(R.layout.ongoing_call_window, null);

            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays. Older releases
            // use TYPE_SYSTEM_ALERT.
            layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // FLAG_NOT_FOCUSABLE keeps key input with whatever app is underneath. WRAP_CONTENT
            // sizes the window to the inflated layout.
            this.floatWindowLayoutParam = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // x and y are offsets from the top-centre anchor, and dragging changes them.
            this.floatWindowLayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            this.floatWindowLayoutParam.x = 0;
            this.floatWindowLayoutParam.y = 0;

            windowManager.addView(this.ongoingCallViewGroup, this.floatWindowLayoutParam);

            View topContent = ongoingCallViewGroup.findViewById(R.id.topContent);

            // Update values
            this.updateContent(imageUri, title, subtitle);

            // Tapping brings the app forward through its launcher intent. NEW_TASK is needed
            // because the start comes from a non-activity context.
            topContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getReactApplicationContext();
                    String packageName = context.getPackageName();
                    Intent intent = context
                            .getPackageManager()
                            .getLaunchIntentForPackage(packageName);

                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            throw new RuntimeException(e);
                        }
                    }

                }
            });

            // layoutParams is the same object as floatWindowLayoutParam, so drags change the
            // stored position. On a move, the new position is the starting position plus the
            // finger's movement. For example, a window at x=0 touched at rawX 300 and dragged to
            // 340 ends at x=40.
            topContent.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams layoutParams = floatWindowLayoutParam;
                double initialViewX, initialViewY;
                double initialTouchX, initialTouchY;


                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            initialViewX = layoutParams.x;
                            initialViewY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            layoutParams.x = (int) (initialViewX + event.getRawX() - initialTouchX);
                            layoutParams.y = (int) (initialViewY + event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(ongoingCallViewGroup, layoutParams);
                            break;
                    }
                    // Returning false lets the view's own touch handling run, which is what still
                    // delivers taps to the click listener.
                    return false;
                }
            });

            // Fires at once and then every 500 ms. run executes on the Timer thread and only posts
            // the real work to the main thread.
            if (this.timer == null) {
                this.timer = new Timer();
                this.timer.schedule(new TimerTask() {
                    private void sendOngoingCallUpdate() {
                        ViewGroup view = OngoingCallWindowModule.this.ongoingCallViewGroup;
                        // Checking for null here stops the updates after hide clears the view,
                        // even if a tick was already queued.
                        if (view != null) {
                            Context context = getReactApplicationContext();

                            Bundle bundle = new Bundle();
                            bundle.putString("action", "updateOngoingCall");

                            // The bundle is never empty, so UpdateNotificationService always gets
                            // a task config and runs its JS task.
                            Intent myService = new Intent(context, UpdateNotificationService.class);
                            myService.putExtras(bundle);
                            context.startService(myService);
                        }
                    }

                    @Override
                    public void run() {
                        OngoingCallWindowModule.this.handler
                                .post(() -> this.sendOngoingCallUpdate());
                    }
                }, 0, 500);
            }
        }
    }


    @ReactMethod
    public void startForegroundService() {
        Context context = getReactApplicationContext();
        if (!isOngoingServiceRunning()) {
            Intent intent = new Intent(context, OngoingCallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Not exposed to JS. hide calls it.
     */
    public void stopForegroundService() {
        if (isOngoingServiceRunning()) {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(context, OngoingCallService.class);
            context.stopService(intent);
        }

    }

    @ReactMethod
    public synchronized void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @ReactMethod
    public synchronized void updateContent(String imageUri, String title, String subtitle) {
        if (this.ongoingCallViewGroup != null) {
            ImageView image = this.ongoingCallViewGroup.findViewById(R.id.content_image);
            if (imageUri != null) {
                image.setImageURI(Uri.parse(imageUri));
            } else {
                image.setImageResource(R.mipmap.ic_contact_avatar);
            }

            if (title != null) {
                TextView textTitle = this.ongoingCallViewGroup.findViewById(R.id.content_title);
                textTitle.setText(title);
            }

            TextView textSubtitle = this.ongoingCallViewGroup.findViewById(R.id.content_subtitle);
            textSubtitle.setText(subtitle);

        }
    }
}
