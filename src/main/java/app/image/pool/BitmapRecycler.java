/*
 * Releases a bitmap by recycling it, through one lazily created shared instance.
 */
package app.image.pool;

import android.graphics.Bitmap;

import com.facebook.common.references.ResourceReleaser;

public class BitmapRecycler implements ResourceReleaser<Bitmap> {

    private static BitmapRecycler instance;
    public static BitmapRecycler getInstance() {
        if (instance == null) {
            instance = new BitmapRecycler();
        }
        return instance;
    }
    private BitmapRecycler() {}

    @Override
    public void release(Bitmap value) {
        // A null value throws NullPointerException; after recycling, the bitmap must not be drawn
        // or read.
        value.recycle();
    }

}
