/*
 * Checks that CircleImageView clips its drawable to the circle inscribed in its current bounds,
 * and that after a resize it uses the new size rather than the first. The draw helper measures,
 * lays out and renders the view into a new bitmap of the given size.
 */
package com.pelvalix.voiceclient;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, so getPixel reflects the clip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleImageViewTest {
    @Test
    public void clipsToTheCircleOfItsSizeAfterAResize() {
        CircleImageView view = new CircleImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageDrawable(new ColorDrawable(Color.RED));

        draw(view, 100);
        // At 200 pixels the centre is (100, 100) and the radius is 100. The point (15, 30) lies
        // about 110 from the centre (85² + 70² = 12125 > 10000), while the centre pixel stays red.
        Bitmap resized = draw(view, 200);

        // (15, 30) lies inside the circle of the 100-pixel view but outside that of the 200-pixel one
        assertEquals(Color.TRANSPARENT, resized.getPixel(15, 30));
        assertEquals(Color.RED, resized.getPixel(100, 100));
    }

    private static Bitmap draw(CircleImageView view, int size) {
        // EXACTLY specs force the measured size to equal size on both axes.
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
