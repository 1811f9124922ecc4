/*
 * Checks that PooledBitmapFactory.createDefault takes an ARGB_8888 bitmap of the requested size
 * from a Fresco bitmap pool. It also checks that closing the returned reference puts that same
 * bitmap back in the pool.
 */
package app.image.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.core.CloseableReferenceFactory;
import com.facebook.imagepipeline.debug.NoOpCloseableReferenceLeakTracker;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imagepipeline.memory.LruBitmapPool;
import com.facebook.imagepipeline.memory.NoOpPoolStatsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PooledBitmapFactoryTest {
    @Test
    public void handsOutABitmapOfTheAskedSizeThatGoesBackToThePoolOnClose() {
        // Both size limits are 1 << 20 (1,048,576), far above the 4800 bytes this bitmap needs.
        BitmapPool pool = new LruBitmapPool(1 << 20, 1 << 20, NoOpPoolStatsTracker.getInstance(), null);
        PooledBitmapFactory factory = new PooledBitmapFactory(pool,
                new CloseableReferenceFactory(new NoOpCloseableReferenceLeakTracker()));

        CloseableReference<Bitmap> reference = factory.createDefault(40, 30);
        Bitmap bitmap = reference.get();
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());

        reference.close();
        // ARGB_8888 takes 4 bytes per pixel, so the pool is asked for 40 * 30 * 4 = 4800 bytes;
        // getting the very same object back shows close returned it to the pool.
        assertSame(bitmap, pool.get(40 * 30 * 4));
    }
}
