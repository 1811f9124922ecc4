package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Forwards touches that land outside the dialog's content area to the dialog; only the release is
 * forwarded as an outside touch, other actions keep theirs (before Android P each is sent as a
 * press just outside the window). Touches inside are left to normal handling.
 */
public class TouchDismissListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public TouchDismissListener(Dialog dialog, Rect dialogMargins) {
        this.dialog = dialog;
        this.left = dialogMargins.left;
        this.top = dialogMargins.top;
        this.touchSlop = ViewConfiguration
                .get(dialog.getContext())
                .getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        View content = view.findViewById(android.R.id.content);
        // The content's left and top are relative to its parent, so the dialog margins are added
        // to place it where the touch coordinates are measured.
        int dialogLeft = left + content.getLeft();
        int dialogRight = dialogLeft + content.getWidth();
        int dialogTop = top + content.getTop();
        int dialogBottom = dialogTop + content.getHeight();
        RectF dialogRect = new RectF(dialogLeft, dialogTop, dialogRight, dialogBottom);

        if (dialogRect.contains(motionEvent.getX(), motionEvent.getY())) {
            // Returning false lets the touch reach the dialog's own views.
            return false;
        }
        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
        // Only the release outside cancels, so a press or drag outside does not.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            cancelEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Older platforms: simulate a press just outside the window bounds
            cancelEvent.setAction(MotionEvent.ACTION_DOWN);
            // One pixel past the slop keeps the press outside the window even with slop tolerance;
            // a slop of 16 gives (-17, -17).
            cancelEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(cancelEvent);
    }
}
