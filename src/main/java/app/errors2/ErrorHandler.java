/*
 * Contract for reacting to a failed Completion and deciding whether to retry.
 */
package app.errors2;

import j3.Completion;

public interface ErrorHandler {
    void handleError(Completion<Object> completion, Throwable cause);
    boolean shouldRetry();
}
