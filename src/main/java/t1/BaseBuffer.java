package t1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest {@link #CAPACITY} elements: adding one more evicts the oldest and hands it to
 * {@link #onDiscard}.
 *
 * @param <E> The type of elements in the buffer.
 */
public abstract class BaseBuffer<E> {
    public static final int CAPACITY = 256;

    private final ArrayDeque<E> elements = new ArrayDeque<>();

    public void add(E e) {
        elements.addLast(e);
        if (elements.size() > CAPACITY) {
            onDiscard(elements.removeFirst());
        }
    }

    /**
     * Returns the kept elements, oldest first.
     */
    public List<E> toList() {
        return new ArrayList<>(elements);
    }

    protected abstract void onDiscard(E e);
}
