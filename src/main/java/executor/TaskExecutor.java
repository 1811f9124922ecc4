/*
 * Runs SDK work on one lazily created HandlerThread named SdkWorker. Both execute and post queue
 * onto that thread's Handler. postToMainThread queues onto the main looper instead, and
 * checkThread only logs a warning when called from another thread.
 */
package executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixroto.mobile.api.utilities.LogManager;

import sdk.call.LogLevel;

/**
 * The SDK's single worker thread: tasks run one after another, in the order given, on a thread
 * with a Looper (callers build Handlers on it).
 */
public final class TaskExecutor {
    private static TaskExecutor instance;
    private final HandlerThread thread;
    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TaskExecutor() {
        thread = new HandlerThread("SdkWorker");
        // The thread must be started first, or getLooper has no looper to hand the Handler.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized, so concurrent first calls create only one worker thread.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public Looper getLooper() {
        return thread.getLooper();
    }

    public void execute(Runnable task) {
        handler.post(task);
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postToMainThread(Runnable task) {
        mainHandler.post(task);
    }

    public boolean isWorkerThread() {
        // Compares against the HandlerThread object itself, so tasks posted through handler always
        // pass.
        return Thread.currentThread() == thread;
    }

    public void checkThread() {
        if (!isWorkerThread()) {
            LogManager.log(LogLevel.WARNING, "TaskExecutor", "Not on the SDK worker thread: " + Thread.currentThread().getName());
        }
    }
}
