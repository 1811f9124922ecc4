package app.callbacks;

/**
 * Something that takes values of type V.
 */
public interface Consumer<V> {
}
