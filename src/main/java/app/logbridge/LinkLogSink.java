/*
 * Forwards log events to an SLF4J logger, mapping ERROR, WARNING and TRACE to their SLF4J levels
 * and any other level to info; the tag is dropped.
 */
package app.logbridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sdk.call.LogLevel;
import sdk.call.LogListener;

public class LinkLogSink implements LogListener {
    private static final Logger logger = LoggerFactory.getLogger("KandyLink");

    @Override
    public void onLog(LogLevel level, String tag, String message) {
        if (level == LogLevel.ERROR)
            logger.error(message);
        else if (level == LogLevel.WARNING)
            logger.warn(message);
        else if (level == LogLevel.TRACE)
            logger.trace(message);
        else
            logger.info(message);
    }

    /**
     * Calls that carry an exception are discarded entirely.
     */
    @Override
    public void onLogError(LogLevel level, String tag, String message, Exception e) {}
}
