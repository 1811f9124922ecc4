package app.store;

import java.io.Closeable;

import records.RecordKey;
import records.RecordOptions;

/**
 * Persistent store of records grouped by key.
 */
public interface RecordStore extends Closeable {

    /**
     * The store is Closeable, so callers release it with close(), which may throw IOException.
     */
    Iterable<RecordKey> listKeys();

    Iterable<Record> listEntries(RecordKey recordKey);

    Record getOrCreate(RecordKey recordKey, RecordOptions options);

    void deleteEntries(Iterable<Record> records);

    /**
     * timestamp is a plain long; this interface fixes no unit for it.
     */
    void setTimestamp(RecordKey recordKey, long timestamp);

    /**
     * Returns the size of the given record
     *
     * @param recordKey {@link RecordKey}
     * @return {@link Long}
     */
    long sizeOf(RecordKey recordKey);

    /**
     * Returns the total number of records
     *
     * @return {@link Integer}
     */
    int count();

    /**
     * Determine if the record store contains the given key
     *
     * @param recordKey {@link RecordKey}
     * @return {@link Boolean}
     */
    boolean contains(RecordKey recordKey);

    /**
     * Remove all of the entries given in the iterator
     *
     * @param records {@link Record}
     */
    void removeAll(Iterable<Record> records);
}
