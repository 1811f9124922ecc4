/*
 * Deprecated pair of states that RegistrationService reports to its listener.
 */
package notification;

@Deprecated
public enum RegistrationState {
    UNREGISTERED,
    REGISTERED
}
