package notification;

public interface NetworkListener {

    /**
     * Receives the new reachability state. NotificationManager dispatches an internet connection
     * or disconnection event, and may reconnect on Reachable.
     */
    void onNetworkStatusChanged(ReachabilityState reachabilityState);
}
