/*
 * Forwards SDK log calls to the Android log: ERROR and WARNING keep their own priorities, and
 * every other level goes out as INFO; onLogError always logs at error priority.
 */
package core;

import android.util.Log;

import sdk.call.LogLevel;
import sdk.call.LogListener;

/** Writes SDK logs to the Android log. */
public class DefaultLogListener implements LogListener {
    @Override
    public void onLog(LogLevel level, String tag, String message) {
        Log.println(level == LogLevel.ERROR ? Log.ERROR : level == LogLevel.WARNING ? Log.WARN : Log.INFO, tag, message);
    }

    @Override
    public void onLogError(LogLevel level, String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
