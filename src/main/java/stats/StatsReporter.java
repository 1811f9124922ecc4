/*
 * Writes each WebRTC stats report as one trace-level log line through the single shared instance;
 * a null array logs nothing, and an empty one logs nothing either.
 */
package stats;

import com.ixroto.mobile.api.utilities.LogManager;

import org.webrtc.StatsReport;

import sdk.call.LogLevel;

/** Logs the last WebRTC statistics of a call. */
public final class StatsReporter {
    public static final StatsReporter INSTANCE = new StatsReporter();

    private StatsReporter() {
    }

    public void report(StatsReport[] reports) {
        if (reports == null) {
            return;
        }
        for (StatsReport report : reports) {
            LogManager.log(LogLevel.TRACE, "StatsReporter", String.valueOf(report));
        }
    }
}
