package stats;

/**
 * Statistics a storage observer reports.
 */
public interface StorageStats {
}
