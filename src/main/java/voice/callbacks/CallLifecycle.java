/*
 * Three lifecycle hooks, start, stop and release, returned by CallbackFactory.
 */
package voice.callbacks;

public interface CallLifecycle {
    void start();
    void stop();
    void release();
}
