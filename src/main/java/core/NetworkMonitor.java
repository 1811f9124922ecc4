/*
 * Reports through one shared instance whether the device has a connected active network, asking
 * the ConnectivityManager obtained from ClientInfo.context.
 */
package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.config.ClientInfo;

/** Tells whether the device has an active network connection. */
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ClientInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false rather than throwing.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
