/*
 * FAILED is reported for close codes other than 1000 and 1006.
 */
package notification;

public enum NotificationState {
    DISCONNECTED,
    CONNECTED,
    FAILED
}
