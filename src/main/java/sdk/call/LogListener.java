/*
 * Callbacks that receive log output by level and tag; onLogError also passes the exception.
 */
package sdk.call;

public interface LogListener {

    public void onLog(LogLevel level,String tag,String message);
    public void onLogError(LogLevel level,String tag,String message,Exception e);


}
