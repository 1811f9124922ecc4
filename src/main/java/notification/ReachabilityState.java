/*
 * Two values telling whether the network can be reached.
 */
package notification;

public enum ReachabilityState {
    NotReachable,
    Reachable
}
