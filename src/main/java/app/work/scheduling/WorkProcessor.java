package app.work.scheduling;

import androidx.work.impl.model.WorkSpec;

/**
 * Starts the work that a {@link DelayedWorkTracker} found due.
 */
public interface WorkProcessor {
    void startWork(WorkSpec workSpec);
}
