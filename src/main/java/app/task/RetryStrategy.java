package app.task;

/**
 * Decides whether and after what delay a failed task runs again.
 */
public interface RetryStrategy {
    boolean canRetry();

    int getDelay();

    RetryStrategy copy();

    RetryStrategy update();
}
