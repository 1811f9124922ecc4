/*
 * Tracks whether the device has a usable network and tells a NetworkListener when that answer
 * changes. Construction registers both a broadcast receiver for a custom connectivity action and a
 * ConnectivityManager network callback, and the callbacks are turned into that same intent, so
 * every event flows through onNetworkAction. onNetworkAction and getCurrentStatus read the active
 * NetworkInfo, map it to Reachable or NotReachable, and hand the result to postStatus, which drops
 * repeats and calls the listener on a TaskExecutor task. dispose must be called to detach the
 * listener and undo both registrations. The companion also offers a static lookup of the device's
 * local IPv4 address.
 */
package notification

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import app.config.ClientInfo
import com.ixroto.mobile.api.utilities.LogManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration
import sdk.call.LogLevel
import executor.TaskExecutor

/**
 * Receives connectivity broadcasts and network callbacks and notifies the
 * listener when the reachability status changes.
 */
class NetworkWatcher(private var listener: NetworkListener?) : BroadcastReceiver() {

    /**
     * Companion members are shared by every NetworkWatcher instance rather than held per watcher.
     */
    companion object AddressLookup {
        // Time of the last switch to NotReachable
        private var lastNotReachableTime: Long = 0

        /**
         * Returns the first non-loopback IPv4 address, or 127.0.0.1 if none is found.
         */
        fun getLocalIp(): String {
            // Interfaces and their addresses are walked in the order the platform enumerates them,
            // so with Wi-Fi and mobile both up the result is whichever IPv4 address comes first,
            // not necessarily the active network's.
            try {
                val networkInterfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val inetAddresses: Enumeration<InetAddress> = networkInterfaces.nextElement().inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val address = inetAddresses.nextElement()
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            val ip = address.hostAddress
                            if (ip != null && ip != "0.0.0.0") {
                                return ip
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                // A SocketException ends the search early, and the method falls through to the
                // loopback default instead of failing.
                ex.printStackTrace()
            }
            return "127.0.0.1"
        }
    }

    /**
     * Holds the last status handed on by postStatus, which compares new reports against it.
     * Because it starts at NotReachable, a first report of NotReachable counts as no change and
     * the listener is not called.
     */
    private var status = ReachabilityState.NotReachable

    // Kept so that dispose can unregister it.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Both registrations happen in the constructor, so a watcher is live as soon as it exists and
     * stays registered until dispose.
     */
    init {
        val filter = IntentFilter()
        filter.addAction("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP")
        // The filter holds only the custom action, which is the one value onNetworkAction treats
        // as a connectivity event.
        ClientInfo.context.registerReceiver(this, filter)
        registerCallback()
    }

    /**
     * Both the broadcast path and the callbacks end here. The work is moved onto TaskExecutor, so
     * the ConnectivityManager query and logging do not run on the thread that delivered the event.
     */
    private fun onNetworkAction(context: Context, intent: Intent) {
        LogManager.log(
            LogLevel.TRACE,
            "NotificationEngine.NetworkWatcher",
            String.format("Check network Status, Received network action : %s", intent.action)
        )

        TaskExecutor.getInstance().execute {
            LogManager.log(
                LogLevel.TRACE,
                "NotificationEngine.NetworkWatcher",
                String.format("Received network action : %s", intent.action)
            )

            // Only the custom action counts. Any other action reaches the final else branch, which
            // logs and posts nothing.
            val connectionAction = intent.action == "com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP"
            // Either extra set to true means NotReachable. onAvailable and onLost pass false, so
            // they go through the active-network check below instead of being assumed either way.
            if (connectionAction && intent.getBooleanExtra(
                    "noConnectivity",
                    false
                ) ||
                connectionAction && intent.getBooleanExtra(
                    "mobilesdk.noConnectivity.Lollipop",
                    false
                )
            ) {
                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "No network available (EXTRA_NO_CONNECTIVITY)"
                )
                this.postStatus(ReachabilityState.NotReachable)

                // Stored in the companion, so the time is shared across all watchers; it is set
                // after the NotReachable post has been queued.
                lastNotReachableTime = System.currentTimeMillis()
            } else {
                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "Internet connection is established or changed"
                )
                if (connectionAction) {
                    var currentStatus: ReachabilityState

                    val connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                    // activeNetworkInfo is null when the system has no default network, and that
                    // case is mapped to NotReachable below.
                    val activeNetworkInfo = connectivityManager.activeNetworkInfo

                    if (activeNetworkInfo != null) {
                        LogManager.log(
                            LogLevel.TRACE,
                            "NotificationEngine.NetworkWatcher",
                            "NetworkInfo params: ActiveNetworkInfo:$activeNetworkInfo, isConnected:${activeNetworkInfo.isConnected}, isConnectedOrConnecting:${activeNetworkInfo.isConnectedOrConnecting}"
                        )
                        // isConnectedOrConnecting counts a network that is still being set up as
                        // Reachable, so a CONNECTING state already reports Reachable.
                        currentStatus =
                            if (activeNetworkInfo.isConnectedOrConnecting) ReachabilityState.Reachable else ReachabilityState.NotReachable

                        // DISCONNECTED with detail BLOCKED is overridden to Reachable. For
                        // example, a network reported as DISCONNECTED/BLOCKED yields Reachable
                        // even though isConnectedOrConnecting was false.
                        if (activeNetworkInfo.state == NetworkInfo.State.DISCONNECTED && activeNetworkInfo.detailedState == NetworkInfo.DetailedState.BLOCKED) {
                            currentStatus = ReachabilityState.Reachable
                            LogManager.log(
                                LogLevel.TRACE,
                                "NotificationEngine.NetworkWatcher",
                                "Network access blocked somehow. Setting NetworkStatus to Reachable for further usage"
                            )
                        } else {
                            LogManager.log(
                                LogLevel.TRACE,
                                "NotificationEngine.NetworkWatcher",
                                "Build version code:${Build.VERSION.SDK_INT}, Active network info:${activeNetworkInfo.state}, Detailed info:${activeNetworkInfo.detailedState}"
                            )
                        }
                    } else {
                        LogManager.log(
                            LogLevel.TRACE,
                            "NotificationEngine.NetworkWatcher",
                            "NetworkInfo is null, setting network status to NotReachable"
                        )
                        currentStatus = ReachabilityState.NotReachable
                    }
                    this.postStatus(currentStatus)
                } else {
                    LogManager.log(
                        LogLevel.TRACE,
                        "NotificationEngine.NetworkWatcher",
                        ("\n" +
                                "     A broad cast received for Network Status but it is not suitable for Connectivity Change process.\n" +
                                "     Build version number: ${Build.VERSION.SDK_INT}, Intent action: ${intent.action}\n" +
                                "     ").trimIndent()
                    )
                }
            }
        }
    }

    /**
     * The comparison with status and its update both happen inside the executor task rather than
     * on the caller's thread, and no other method reads or writes status.
     */
    private fun postStatus(newStatus: ReachabilityState) {
        TaskExecutor.getInstance().execute {
            if (newStatus == status) {
                LogManager.log(
                    LogLevel.INFO,
                    "NotificationEngine.NetworkWatcher",
                    "Current network is not changed, Not informing engine. Info: $newStatus"
                )

                // Repeats are dropped here, so a NotReachable that follows a stored NotReachable
                // is not forwarded.
                return@execute
            }

            LogManager.log(
                LogLevel.INFO,
                "NotificationEngine.NetworkWatcher",
                "Current network info: $newStatus"
            )
            // status is updated before the listener check, so after dispose, changes are still
            // recorded but no longer forwarded.
            status = newStatus

            // Reading listener once into a local keeps the null check and the call on the same
            // reference, even if dispose clears the field in between.
            val current = listener
            if (current == null) {
                LogManager.log(
                    LogLevel.INFO,
                    "NotificationEngine.NetworkWatcher",
                    "Watcher already disposed"
                )
                return@execute
            }
            current.onNetworkStatusChanged(newStatus)
        }
    }

    @TargetApi(21)
    private fun registerCallback() {
        val connectivityManager =
            ClientInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // No capabilities or transports are added, so the request uses the builder's defaults.
        val networkRequest = NetworkRequest.Builder()
            .build()

        // Network callbacks are forwarded as connectivity intents to the common handler
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val intent =
                    Intent("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP")
                intent.putExtra(
                    "mobilesdk.noConnectivity.Lollipop",
                    false
                )
                // Called directly on the callback's thread; onNetworkAction itself queues the real
                // work on TaskExecutor.
                onNetworkAction(ClientInfo.context, intent)

                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "registerConnectivityActionSDK21-onAvailable."
                )
            }

            // Fires for any lost network, even if another is still up, so the active network is
            // re-read instead of assuming NotReachable.
            override fun onLost(network: Network) {

                val intent =
                    Intent("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP")

                intent.putExtra(
                    "mobilesdk.noConnectivity.Lollipop",
                    false
                )

                onNetworkAction(ClientInfo.context, intent)
                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "registerConnectivityActionSDK21-onLost"
                )
            }
        }
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
    }


    /**
     * Detaches the listener and unregisters this broadcast receiver and the network callback.
     */
    fun dispose() {
        // Cleared first so that any postStatus task still pending sees null and only logs instead
        // of calling the old listener.
        listener = null

        // The callback is unregistered from the same ClientInfo.context it was registered with,
        // then nulled so a second dispose skips this step.
        networkCallback?.let {
            (ClientInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        networkCallback = null

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second dispose. That case is logged rather than
            // propagated.
            ClientInfo.context.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            LogManager.log(
                LogLevel.ERROR,
                "NotificationEngine.NetworkWatcher",
                "NetworkWatcher receiver is not registered "
            )
        }
    }

    /**
     * Reads the active network from the connectivity manager, posts the
     * resulting reachability status and returns it.
     *
     * @return Reachable if a network is connected, connecting or blocked, NotReachable otherwise
     */
    fun getCurrentStatus(): ReachabilityState {
        // Repeats the mapping from onNetworkAction synchronously, so the caller gets an answer
        // without waiting for an event.
        val connectivityManager =
            ClientInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var currentStatus = ReachabilityState.NotReachable

        LogManager.log(
            LogLevel.TRACE,
            "NotificationEngine.NetworkWatcher",
            "getCurrentReachabilityStatus called"
        )
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo != null) {

            LogManager.log(
                LogLevel.TRACE,
                "NotificationEngine.NetworkWatcher",
                "NetworkInfo params: ActiveNetworkInfo:$activeNetworkInfo, isConnected:${activeNetworkInfo.isConnected}, isConnectedOrConnecting:${activeNetworkInfo.isConnectedOrConnecting}"
            )

            currentStatus = if (activeNetworkInfo.isConnectedOrConnecting) {
                ReachabilityState.Reachable
            } else {
                ReachabilityState.NotReachable
            }

            if (activeNetworkInfo.state == NetworkInfo.State.DISCONNECTED && activeNetworkInfo.detailedState == NetworkInfo.DetailedState.BLOCKED) {
                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "Network access blocked somehow. Setting NetworkStatus to Reachable for further usage"
                )
                currentStatus = ReachabilityState.Reachable
            } else {
                LogManager.log(
                    LogLevel.TRACE,
                    "NotificationEngine.NetworkWatcher",
                    "Build version code:${Build.VERSION.SDK_INT}, Active network info:${activeNetworkInfo.state}, Detailed info:${activeNetworkInfo.detailedState}"
                )
            }
        } else {
            LogManager.log(
                LogLevel.TRACE,
                "NotificationEngine.NetworkWatcher",
                "NetworkInfo is null, setting network status to NotReachable"
            )
            currentStatus = ReachabilityState.NotReachable
        }
        // The return value is immediate, but the listener is told only later, on TaskExecutor, and
        // only if the status differs from the stored one. For example, two calls while connected
        // both return Reachable, but once the first has set status to Reachable, the second does
        // not notify.
        this.postStatus(currentStatus)
        return currentStatus
    }

    override fun onReceive(context: Context, intent: Intent) {
        LogManager.log(
            LogLevel.TRACE,
            "NotificationEngine.NetworkWatcher",
            String.format("Broadcast Received : %s", intent.action)
        )

        // onNetworkAction queues a task of its own, so a broadcast passes through TaskExecutor
        // twice before its status is posted.
        TaskExecutor.getInstance().execute {
            onNetworkAction(context, intent)
        }
    }
}
