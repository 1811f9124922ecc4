/*
 * Captures a bitmap pool from the given pool config and builds a BitmapCreator over that config's
 * buffer pool.
 */
package app.image.pool;

import imaging.ImageComponent;
import memory.PoolConfig;

public class ImagePoolFactory implements ImageComponent {

    private final com.facebook.imagepipeline.memory.BitmapPool bitmapPool;
    private final BitmapCreator bitmapCreator;

    public ImagePoolFactory(PoolConfig config) {
        bitmapPool = config.getBitmapPool();
        bitmapCreator = new BitmapCreator(config.getBufferPool());
    }
}
