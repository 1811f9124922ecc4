package app.store;

import stats.StorageEvents;
import stats.StorageStats;

/**
 * Stats observer for the storage service
 */
public interface StorageObserver {


    /**
     * Get the current statistics
     * @return {@link StorageStats}
     */
    StorageStats getStats();

    /**
     * Log an event for this observer
     * @param time {@link Long}
     * @param event {@link StorageEvents.EventType}
     */
    void logEvent(long time, StorageEvents.EventType event, String details);

    /**
     * No checked exceptions are declared, so implementations can report failures only as unchecked
     * ones.
     */
    void flushEvents();
}
