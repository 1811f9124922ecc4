package rb;

/**
 * Something that provides values of type V.
 */
public interface Provider<V> {
}
