package records;

/**
 * What a new record is created with.
 */
public interface RecordOptions {
}
