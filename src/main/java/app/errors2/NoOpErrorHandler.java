/*
 * ErrorHandler that ignores every error and always declines to retry.
 */
package app.errors2;

import j3.Completion;

public class NoOpErrorHandler implements ErrorHandler {
    @Override
    public void handleError(Completion<Object> completion, Throwable cause) {}

    @Override
    public boolean shouldRetry() {
        return false;
    }
}
