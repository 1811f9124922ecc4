/*
 * Chains bitmap creation down to one abstract hook: the default picks ARGB_8888, the config
 * variant passes null options, and the options variant calls createBitmap, which subclasses
 * implement.
 */
package app.image.pool;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;

public abstract class BitmapFactoryBase {

    public CloseableReference<Bitmap> createDefault(int width, int height) {
        return this.createWithConfig(width, height, Bitmap.Config.ARGB_8888);
    }

    public CloseableReference<Bitmap> createWithConfig(
            int width,
            int height,
            Bitmap.Config bitmapConfig
    ) {
        return this.createWithOptions(width, height, bitmapConfig, null);
    }

    public CloseableReference<Bitmap> createWithOptions(
            int width,
            int height,
            Bitmap.Config bitmapConfig,
            Object options
    ) {
        // Options are dropped here; only width, height and config reach the subclass.
        return this.createBitmap(width, height, bitmapConfig);
    }

    public abstract CloseableReference<Bitmap> createBitmap(int width, int height, Bitmap.Config bitmapConfig);
}
