package app.diagnostics;

import t1.BaseBuffer;

/**
 * Buffer whose discard hook ignores the element it is given.
 *
 * @param <E> The type of elements in the buffer.
 */
public final class DiscardingBuffer<E> extends BaseBuffer<E> {
  /**
   * Discarded elements are dropped with no further action.
   */
  @Override
  protected void onDiscard(E e) {}
}
