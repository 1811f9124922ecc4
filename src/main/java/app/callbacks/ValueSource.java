/*
 * Joins Consumer and Provider for one value type and declares get() directly.
 */
package app.callbacks;

import rb.Provider;

public interface ValueSource<V> extends Consumer<V>, Provider<V> {
    V get();
}
