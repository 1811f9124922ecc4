/*
 * A stateless RetryStrategy that forbids retries; getDelay and update throw IllegalStateException,
 * so callers must check canRetry first.
 */
package app.task;

public class NoRetryStrategy implements RetryStrategy {


    public static final NoRetryStrategy INSTANCE = new NoRetryStrategy();

    private NoRetryStrategy(){

    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public int getDelay() {
        throw new IllegalStateException("Should not retrieve delay as canRetry is: " + canRetry());
    }

    @Override
    public RetryStrategy copy() {
        // There is no state to copy, so the shared instance itself is returned.
        return this;
    }

    @Override
    public RetryStrategy update() {
        throw new IllegalStateException("Should not update as canRetry is: " + canRetry());
    }
}
