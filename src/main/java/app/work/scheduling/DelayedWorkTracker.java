/*
 * Keeps at most one pending delayed start per work id. schedule cancels and replaces any earlier
 * runnable for that id, and cancel removes it and cancels it with the scheduler. Each runnable,
 * when the scheduler runs it, logs the id and hands the WorkSpec to the WorkProcessor.
 */
package app.work.scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {

    final WorkProcessor workProcessor;

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    /**
     * Maps a work id to the runnable last handed to the scheduler, so that runnable can be
     * cancelled later.
     */
    private final Map<String, Runnable> runnables;
    private final RunnableScheduler scheduler;

    public DelayedWorkTracker(WorkProcessor workProcessor, RunnableScheduler scheduler) {
        this.workProcessor = workProcessor;
        this.scheduler = scheduler;
        runnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        Runnable existing = runnables.remove(workSpec.id);
        if (existing != null) {
            scheduler.cancel(existing);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                workProcessor.startWork(workSpec);
            }
        };

        runnables.put(workSpec.id, task);
        long now = System.currentTimeMillis();
        // The delay is the next run time minus the current wall-clock time. For example, a next
        // run at 10,500 ms with now at 10,000 ms gives 500, and a time already past gives zero or
        // a negative delay.
        long delay = workSpec.calculateNextRunTime() - now;
        scheduler.scheduleWithDelay(delay, task);
    }

    public void cancel(String workSpecId) {
        Runnable task = runnables.remove(workSpecId);
        if (task != null) {
            scheduler.cancel(task);
        }
    }
}
