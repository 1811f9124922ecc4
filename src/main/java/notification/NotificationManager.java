/*
 * Central notification hub, kept as a lazily built singleton. start and stop queue work on the
 * TaskExecutor that creates or tears down a NotificationComponent and a NetworkWatcher, both of
 * which call back into this class. Socket state changes, reachability changes and incoming
 * messages each become a NotificationData whose notificationMessage carries an eventType.
 * EventTopicRegistry maps that type to a topic, and dispatch hands the data to that topic's
 * receivers. It also decides when to reconnect after a disconnect, bounded by a retry limit from
 * SdkConfig, and dispatches "gone" when it gives up.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import executor.TaskExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;

public final class NotificationManager implements NotificationListener, NetworkListener {

    public static final Holder holder = new Holder();
    private static NotificationManager instance;

    /**
     * Concurrent collections, since receivers subscribe on their own threads while the executor
     * dispatches. Receivers are kept in subscription order.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<NotificationReceiver>> receiversByTopic = new ConcurrentHashMap<>();
    /**
     * Local IP seen at the last connect, compared on each CONNECTED to detect a network change.
     */
    private String lastIp;
    /**
     * Read on caller threads by start and stop and on the executor by the callbacks, hence
     * volatile.
     */
    private volatile boolean running;
    /**
     * Reconnect limit, set once from SdkConfig.getMaxRetries when the shared instance is built.
     */
    private int maxReconnects;
    /**
     * Reconnects tried since the last CONNECTED or FAILED report, or since the limit was last
     * reached.
     */
    private int reconnectAttempts;
    /**
     * Exists only between a start task and a stop task; onStateChanged accepts reports only from
     * this instance.
     */
    private NotificationComponent notificationComponent;
    private NetworkWatcher networkWatcher;
    private EventForwarder pushForwarder;

    private NotificationManager() {
    }

    private static void setInstance(NotificationManager manager) {
        instance = manager;
    }

    private static void setReconnectLimit(NotificationManager manager, int countRetries) {
        manager.maxReconnects = countRetries;
    }

    /**
     * Dispatches {"notificationMessage":{"eventType":"gone"}}, which the registry maps to the
     * registration topic. This is the event sent when a failure is reported or the reconnect limit
     * is reached. A JSON error only prints a stack trace.
     */
    private void notifyGone() {
        JSONObject innerObj;
        JSONObject outerObj;

        outerObj = new JSONObject();
        innerObj = new JSONObject();
        try {
            innerObj.put("eventType", "gone");
            outerObj.put("notificationMessage", innerObj);
            String topicName = EventTopicRegistry.holder.getInstance().getTopicName("gone");
            if (topicName != null) {
                this.dispatch(topicName, new NotificationData(outerObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor. The component and watcher are created only when absent, so a second
     * queued start does not build another component.
     */
    private static void startEngineAsync(NotificationManager manager) {
        manager.running = true;
        if (manager.notificationComponent == null) {
            manager.notificationComponent = new NotificationComponent(manager);
            // connect arms the component's retry timer and queues the socket open.
            manager.notificationComponent.connect();
        }
        if (manager.networkWatcher == null) {
            manager.networkWatcher = new NetworkWatcher(manager);
        }
        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Notification Engine started");
    }

    /**
     * Clears running again on the executor, then disconnects the component, which also drops its
     * retry timer, and disposes the watcher. The fields are nulled so a later start builds fresh
     * ones.
     */
    private static void stopEngineAsync(NotificationManager manager) {
        manager.running = false;
        if (manager.notificationComponent != null) {
            manager.notificationComponent.disconnect();
            manager.notificationComponent = null;
        }
        if (manager.networkWatcher != null) {
            manager.networkWatcher.dispose();
            manager.networkWatcher = null;
        }

        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Notification Engine stopped");
    }

    @Override
    public void onStateChanged(NotificationComponent component, final NotificationState notificationState) {
        JSONObject innerObj;
        JSONObject outerObj;
        String topicName;

        // Reached through TaskExecutor, since NotificationComponent posts its state changes there.
        TaskExecutor.getInstance().checkThread();
        // A stopped component reports its close later. Only the current component's states
        // count, so that close cannot mark a newer connection disconnected or failed.
        if (component != this.notificationComponent) {
            return;
        }
        LogManager.log(LogLevel.TRACE, "NotificationManager.NotificationEngine", "Notification Engine status changed to " + notificationState);

        // Only CONNECTED compares addresses; example: with lastIp A, a reconnect from address B
        // dispatches activeNetworkChanged on spidr_call and stores B.
        if (notificationState == NotificationState.CONNECTED) {
            String currentIp = NetworkWatcher.AddressLookup.getLocalIp();
            // The first CONNECTED only records the address, so no change event is sent for it.
            if (this.lastIp == null) {
                this.lastIp = currentIp;
            }
            // Objects.equals also handles a null address from the lookup without throwing.
            if (!Objects.equals(this.lastIp, currentIp)) {
                LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Sending ip change notification");
                LogManager.log(LogLevel.TRACE, "NotificationManager.NotificationEngine", "Ip change notification " + this.lastIp + " -> " + currentIp);
                this.lastIp = currentIp;
                outerObj = new JSONObject();
                innerObj = new JSONObject();
                try {
                    innerObj.put("eventType", "activeNetworkChanged");
                    outerObj.put("notificationMessage", innerObj);
                    topicName = EventTopicRegistry.holder.getInstance().getTopicName("activeNetworkChanged");
                    if (topicName != null) {
                        this.dispatch(topicName, new NotificationData(outerObj));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both CONNECTED and FAILED end a run of reconnect attempts.
        if (notificationState == NotificationState.CONNECTED || notificationState == NotificationState.FAILED) {
            this.reconnectAttempts = 0;
        }
        // FAILED dispatches only gone: no webSocketEventDisConnected event and no reconnect.
        if (notificationState == NotificationState.FAILED) {
            this.notifyGone();
            return;
        }
        // Builds webSocketEventConnected or webSocketEventDisConnected, both of which map to the
        // registration topic.
        outerObj = new JSONObject();
        innerObj = new JSONObject();
        try {
            String eventType = "webSocketEventConnected";
            if (notificationState == NotificationState.DISCONNECTED) {
                eventType = "webSocketEventDisConnected";
            }
            innerObj.put("eventType", eventType);
            outerObj.put("notificationMessage", innerObj);
            topicName = EventTopicRegistry.holder.getInstance().getTopicName(eventType);
            if (topicName != null) {
                this.dispatch(topicName, new NotificationData(outerObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // From here on only CONNECTED or DISCONNECTED remain, since FAILED returned above.
        if (!this.running) {
            LogManager.log(LogLevel.TRACE, "NotificationManager.NotificationEngine", "Notification engine is stopped, not reconnecting ws");
        } else {
            // A missing watcher or a NotReachable status skips reconnecting;
            // onNetworkStatusChanged reconnects once Reachable is reported.
            if (this.networkWatcher != null && this.networkWatcher.getCurrentStatus() != ReachabilityState.NotReachable) {
                // Example with a limit of 2: successive DISCONNECTED reports with no CONNECTED
                // between take reconnectAttempts from 0 to 1 and from 1 to 2, each calling
                // connect. The third finds 2, not below the limit, and falls through to gone. With
                // a limit of 0, the first DISCONNECTED dispatches gone.
                if (notificationState == NotificationState.DISCONNECTED && this.reconnectAttempts < this.maxReconnects) {
                    this.reconnectAttempts = this.reconnectAttempts + 1;
                    if (this.notificationComponent != null) {
                        this.notificationComponent.connect();
                    }
                } else if (notificationState != NotificationState.CONNECTED) {
                    this.reconnectAttempts = 0;
                    this.notifyGone();
                }
            } else {
                LogManager.log(LogLevel.TRACE, "NotificationManager.NotificationEngine", "Network is not reachable, not reconnecting ws");
            }
        }
    }

    @Override
    public void onMessage(String message) {
        String topicName;
        String eventType;
        EventTopicRegistry eventTopicRegistry;
        NotificationData notificationData;
        TaskExecutor.getInstance().checkThread();
        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Message Received");
        LogManager.log(LogLevel.TRACE, "NotificationManager.NotificationEngine", "Message: " + message);

        try {
            // The JSON must hold a notificationMessage object, and eventType is read from inside
            // it; a malformed message is logged and dropped.
            notificationData = new NotificationData(new JSONObject(message));
            // A missing eventType becomes the string "null", which has no topic and is logged
            // below.
            eventType = String.valueOf(notificationData.getString("eventType"));
            eventTopicRegistry = EventTopicRegistry.holder.getInstance();
            topicName = eventTopicRegistry != null ? eventTopicRegistry.getTopicName(eventType) : null;
        } catch (JSONException e) {
            LogManager.log(LogLevel.ERROR, "NotificationManager.NotificationEngine", "error in parsing received notification message : " + e.getMessage());
            return;
        }
        if (topicName != null) {
            this.dispatch(topicName, notificationData);
            // Logged after dispatch, so an exception from a receiver skips this line.
            LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "broadcast sent with Topic name : " + topicName);
        } else {
            LogManager.log(LogLevel.ERROR, "NotificationManager.NotificationEngine", "TopicName not found for given EventType");
        }
    }

    @Override
    public void onNetworkStatusChanged(ReachabilityState reachabilityState) {
        JSONObject innerObj;
        TaskExecutor.getInstance().checkThread();
        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Network status changed to: " + reachabilityState);
        if (reachabilityState == ReachabilityState.NotReachable) {
            // WebSocketEngine sends the "ping" text only while its socket is open; with no
            // component nothing is sent.
            this.sendPing();
        }
        JSONObject outerObj = new JSONObject();
        innerObj = new JSONObject();
        try {
            // NotReachable gives internetDisConnectionEvent and any other state gives
            // internetConnectionEvent, both on the registration topic.
            String eventType = "internetConnectionEvent";
            if (reachabilityState == ReachabilityState.NotReachable) {
                eventType = "internetDisConnectionEvent";
            }
            innerObj.put("eventType", eventType);
            outerObj.put("notificationMessage", innerObj);
            String topicName = EventTopicRegistry.holder.getInstance().getTopicName(eventType);
            if (topicName != null) {
                this.dispatch(topicName, new NotificationData(outerObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only Reachable triggers a reconnect, and only while running with a component.
        if (this.running && reachabilityState == ReachabilityState.Reachable && this.notificationComponent != null) {
            // If the socket is still open, the engine keeps it and only logs a warning; the
            // component's retry timer is re-armed either way.
            this.notificationComponent.connect();
        }
    }


    /**
     * Holder.getInstance is synchronized on the single holder, so concurrent first calls build one
     * instance.
     */
    public static synchronized NotificationManager getSharedInstance() {
        return holder.getInstance();
    }

    /**
     * Subscribes a receiver to notifications of the given topic.
     * The implementation of the
     * {@link NotificationReceiver} must be provided.
     *
     * @param messageTopic name as subscription
     * @param newReceiver receiver to add
     * @see NotificationReceiver
     */
    public synchronized void subscribe(String messageTopic, NotificationReceiver newReceiver) {
        CopyOnWriteArrayList<NotificationReceiver> receiverList;
        
        // A new topic gets its own list; the same receiver subscribed twice is called twice per
        // dispatch.
        if (this.receiversByTopic.containsKey(messageTopic)) {
            receiverList = receiversByTopic.get(messageTopic);
            if (receiverList != null) {
                receiverList.add(newReceiver);
            }
        } else {
            receiverList = new CopyOnWriteArrayList<>();
            receiverList.add(newReceiver);
            receiversByTopic.put(messageTopic, receiverList);
        }
    }

    /**
     * Removes a receiver from the given topic.
     * The implementation of the
     * {@link NotificationReceiver} must be provided.
     *
     * @param messageTopic name as subscription
     * @param receiver receiver to remove
     * @see NotificationReceiver
     */
    public void unsubscribe(String messageTopic, NotificationReceiver receiver) {
        if (this.receiversByTopic.containsKey(messageTopic)) {
             CopyOnWriteArrayList<NotificationReceiver> receiversList = receiversByTopic.get(messageTopic);
              if (receiversList != null) {
                  // Removes only the first equal entry. An emptied list stays under its topic, so
                  // later dispatches to it call nobody and log no error.
                  receiversList.remove(receiver);
              }
        } else {
            LogManager.log(LogLevel.ERROR, "NotificationManager.NotificationEngine", "Topic Not Found..\nCould not be removed!!");
        }
    }

    /**
     * Starts WebSocket engine and connects to the server.
     *
     * @return <code>true</code> if start interaction was initiated successfully;
     * <code>false</code> otherwise.
     * @see #stop
     * @see #subscribe
     */
    public boolean start() {
        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Starting Notification Engine");
        // When already running, connect only re-arms the component's retries and opens a socket if
        // the current one is closed; the call still returns false.
        if (this.running) {
            LogManager.log(LogLevel.WARNING, "NotificationManager.NotificationEngine", "Notification Engine already started");
            if (this.notificationComponent != null) {
                this.notificationComponent.connect();
            }
            return false;
        } else {
            // running is set here, and stop() clears it before queuing, so a stop and start in
            // quick succession queue both tasks, which run in call order.
            this.running = true;
            TaskExecutor.getInstance().execute(() -> startEngineAsync(this));
            return true;
        }
    }

    /**
     * Disconnects WebSocket engine.
     *
     * @return <code>true</code> if stop interaction was initiated successfully;
     * <code>false</code> otherwise.
     * @see #start
     */
    public boolean stop() {
        LogManager.log(LogLevel.INFO, "NotificationManager.NotificationEngine", "Stopping Notification Engine");
        // A stop issued before the queued start has run sees running as true, so it is queued
        // after that start.
        if (!this.running) {
            LogManager.log(LogLevel.WARNING, "NotificationManager.NotificationEngine", "Notification Engine already stopped");
            return false;
        } else {
            // Cleared before queuing, so a second stop returns false at once and a following start
            // is accepted.
            this.running = false;
            TaskExecutor.getInstance().execute(() -> stopEngineAsync(this));
            return true;
        }
    }

    public final void sendPing() {
        if (this.notificationComponent != null) {
            this.notificationComponent.sendPing();
        }
    }

    /**
     * Receivers are called synchronously, in subscription order. An exception from one stops the
     * rest. A receiver subscribed or unsubscribed meanwhile, even from inside onNotification,
     * takes effect from the next dispatch.
     */
    public final void dispatch(String topicName, NotificationData notificationData) {
        // Topics that nobody has subscribed to, e.g. "gone" with no registration receiver, are
        // logged and dropped.
        if (!this.receiversByTopic.containsKey(topicName)) {
            LogManager.log(LogLevel.ERROR, "NotificationManager.NotificationEngine", "TopicName : " + topicName + " :: Not Found!!");
            return;
        }

        CopyOnWriteArrayList<NotificationReceiver> receiversList =  this.receiversByTopic.get(topicName);
        if (receiversList != null) {
            for (NotificationReceiver receiver : receiversList) {
                receiver.onNotification(notificationData);
            }
        }
    }

    public final void subscribePush() {
        // Binds the spidr_push_notification topic to this manager through an EventForwarder; this
        // runs once, when the shared instance is built.
        this.pushForwarder = new EventForwarder("spidr_push_notification", this);
        this.pushForwarder.subscribe();
    }



    // Lazily creates and configures the shared instance
    public static final class Holder {
        private Holder() {
        }

        public synchronized NotificationManager getInstance() {
            if (NotificationManager.instance == null) {
                NotificationManager.setInstance(new NotificationManager());
                // The SdkConfig max retries becomes the reconnect limit that onStateChanged
                // checks.
                int reconnectLimit = SdkConfig.getInstance().getMaxRetries();

                // instance was just set, so both checks pass; the limit is set before
                // subscribePush runs.
                NotificationManager manager = instance;
                if (manager != null) {
                    setReconnectLimit(manager, reconnectLimit);
                }
                manager = instance;
                if (manager != null) {
                    manager.subscribePush();
                }
            }
            return NotificationManager.instance;
        }
    }

}
