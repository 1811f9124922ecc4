package app.callbacks;

/**
 * Something that produces values of type R.
 */
public interface Producer<R> {
}
