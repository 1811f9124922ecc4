package app.store;

/**
 * One entry kept in a {@link RecordStore}.
 */
public interface Record {
}
