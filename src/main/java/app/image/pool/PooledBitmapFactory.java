/*
 * Supplies bitmaps from a shared pool instead of allocating them: it requests a pooled bitmap
 * sized for the target, checks its allocation is big enough, reconfigures it to the requested
 * shape, and wraps it so closing the reference hands it back to the same pool.
 */
package app.image.pool;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build.VERSION_CODES;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.core.CloseableReferenceFactory;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imageutils.BitmapUtil;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class PooledBitmapFactory extends BitmapFactoryBase {

    private final BitmapPool pool;
    private final CloseableReferenceFactory bitmapWrapper;

    public PooledBitmapFactory(
            BitmapPool pool,
            CloseableReferenceFactory bitmapWrapper
    ) {
        this.pool = pool;
        this.bitmapWrapper = bitmapWrapper;
    }

    @Override
    public CloseableReference<Bitmap> createBitmap(int width, int height, Bitmap.Config bitmapConfig) {
        // Byte size is width times height times the config's pixel size, e.g. 100x50 in ARGB_8888
        // gives 100*50*4 = 20000.
        int bitmapSize = BitmapUtil.getSizeInByteForBitmap(width, height, bitmapConfig);
        Bitmap bitmap = this.pool.get(bitmapSize);

        Preconditions.checkArgument(bitmap.getAllocationByteCount()
                                    >= width * height * BitmapUtil.getPixelSizeForBitmapConfig(bitmapConfig));
        bitmap.reconfigure(width, height, bitmapConfig);

        return this.bitmapWrapper.create(bitmap, this.pool);
    }

}
