package j3;

/**
 * The pending work that an error belongs to.
 *
 * @param <T> The type of its result.
 */
public interface Completion<T> {
}
