/*
 * Clips the image to a rounded rectangle whose corner radius is half the view width, so a square
 * view draws its image as a circle.
 */
package com.pelvalix.voiceclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {
    private Path path;
    private RectF bounds;
    private float radius = 18f;

    public CircleImageView(Context context, AttributeSet set) {
        super(context,set);

        initialize();
    }

    private void initialize() {
        this.path = new Path();
        this.setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Integer division, then widened to float: a 100 px wide view gets radius 50, and in a 100
        // px square that rounds the rectangle into a full circle; the starting value 18 is always
        // replaced here.
        radius = this.getWidth() / 2;
        path.reset();
        path.addRoundRect(this.bounds, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw so the image is painted only inside the path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
