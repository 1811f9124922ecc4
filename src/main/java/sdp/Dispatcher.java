package sdp;

import android.os.Handler;

import executor.TaskExecutor;

/**
 * Posts work to the SDK worker thread (the TaskExecutor's Looper), so call, WebRTC and REST
 * results are handled one after another on that thread.
 */
public class Dispatcher {
    private static Dispatcher instance;

    protected final Handler handler = new Handler(TaskExecutor.getInstance().getLooper());

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public static Dispatcher get() {
        return getInstance();
    }

    public static Dispatcher create() {
        return new Dispatcher();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }

    public void dispatch(Runnable runnable) {
        handler.post(runnable);
    }
}
