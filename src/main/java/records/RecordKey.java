package records;

/**
 * Key under which records are grouped in a store.
 */
public interface RecordKey {
}
