/*
 * Holds four public strings, set in the constructor in the order caller address, caller name,
 * callee address, remote name; any of them may be null.
 */
package call.notification;

/** The "callNotificationParams" of a call notification: who calls whom. */
public class CallerInfo {
    public String callerAddress;
    public String callerName;
    public String calleeAddress;
    public String remoteName;

    public CallerInfo(String callerAddress, String callerName, String calleeAddress, String remoteName) {
        this.callerAddress = callerAddress;
        this.callerName = callerName;
        this.calleeAddress = calleeAddress;
        this.remoteName = remoteName;
    }
}
