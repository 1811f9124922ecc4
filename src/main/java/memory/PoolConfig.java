package memory;

import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.memory.BitmapPool;

/**
 * The pools that image parts take their memory from.
 */
public interface PoolConfig {
    BitmapPool getBitmapPool();

    PooledByteBufferFactory getBufferPool();
}
