package model;

/**
 * A call as the call UI shows it.
 */
public interface CallItem {
}
