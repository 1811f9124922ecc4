/*
 * ViewGroup that takes the size its parent offers and centres each non-GONE child within a
 * sub-area. onMeasure sizes the layout and measures each child AT_MOST that sub-area. onLayout
 * then places each child by its measured size, centred in the area and moved by the offset
 * percentages. The four percentage fields default to a full-size area at zero offset.
 */
package app.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 *  Centers its child views inside an area sized and offset by percentages of its own size.
 */
public class PercentLayout extends ViewGroup {

    private int offsetXPercent;
    private int offsetYPercent;
    private int widthPercent = 100;
    private int heightPercent = 100;

    protected PercentLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // The area and offset are integer percentages of this view's size. Example: width 1000,
        // widthPercent 50 and offsetXPercent 25 give an area 500 wide starting at 250, so a
        // 200-wide child gets left = 250 + (500 - 200) / 2 = 400.
        final int childAreaWidth = (width * widthPercent / 100);
        final int childAreaHeight = (height * heightPercent / 100);
        final int childAreaOffsetX = (width * offsetXPercent / 100);
        final int childAreaOffsetY = (height * offsetYPercent / 100);
        int child_left;
        int child_top;
        int child_right;
        int child_bottom;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View currentChild = getChildAt(i);
            // GONE children are skipped here and in onMeasure, so they take no space and are not
            // positioned.
            if (currentChild.getVisibility() != GONE) {
                final int child_width = currentChild.getMeasuredWidth();
                final int child_height = currentChild.getMeasuredHeight();
                // A child wider or taller than the area gets a negative term here and overflows
                // equally on both sides of the area.
                child_left = childAreaOffsetX + (childAreaWidth - child_width) / 2;
                child_top = childAreaOffsetY + (childAreaHeight - child_height) / 2;
                child_right = child_left + child_width;
                child_bottom = child_top + child_height;

                currentChild.layout(child_left, child_top, child_right, child_bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For AT_MOST and EXACTLY specs getDefaultSize returns the spec's size. For UNSPECIFIED it
        // returns Integer.MAX_VALUE.
        int desiredWidth = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int desiredHeight = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));

        final int childAreaWidth = desiredWidth * widthPercent / 100;
        final int childAreaHeight = desiredHeight * heightPercent / 100;

        // AT_MOST lets children come out smaller than the area, and onLayout then centres them in
        // it.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childAreaWidth, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(childAreaHeight, MeasureSpec.AT_MOST);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View currentChild = getChildAt(i);
            if (currentChild.getVisibility() != GONE) {
                currentChild.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returns false because this layout does not scroll, so a pressed child shows its pressed
        // state at once.
        return false;
    }

}
