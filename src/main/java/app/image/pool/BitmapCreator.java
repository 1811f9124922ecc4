package app.image.pool;

import com.facebook.common.memory.PooledByteBufferFactory;

/**
 * Creates bitmaps with memory from the given buffer pool.
 */
class BitmapCreator {
    private final PooledByteBufferFactory bufferPool;

    BitmapCreator(PooledByteBufferFactory bufferPool) {
        this.bufferPool = bufferPool;
    }
}
