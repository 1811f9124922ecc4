package stats;

/**
 * Events a storage observer logs.
 */
public final class StorageEvents {
    private StorageEvents() {
    }

    /**
     * The kind of a logged event.
     */
    public interface EventType {
    }
}
