/*
 * Stand-in for the calling service's server (replacement, see README): one TLS listener on
 * 127.0.0.1 serving the REST paths the calling library uses (subscription, push subscription,
 * call sessions) and the WebSocket notification channel on the same port. Accounts and far-end
 * lines are given by the caller (tests, start host); every answer is computed from the request.
 */
package callserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallServer {
  private static final String BASE = "/rest/version/1";
  // Invented by this replacement: the library's push API has no server paths of its own.
  private static final String PUSH_PATH = BASE + "/push/subscription";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<String, String> accounts = new HashMap<>();
  private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();   // by token
  private final Map<String, PushSubscription> pushSubscriptions = new LinkedHashMap<>(); // by device token
  private final Map<String, List<String>> pushes = new HashMap<>();                // by device token
  // shared by every server in the JVM: a client remembers the event ids it has seen and ignores repeats
  private static final AtomicLong eventIds = new AtomicLong();
  final CallControl calls = new CallControl(this);

  private int maxExpires = 3600;
  private long pingMillis = 30000;
  private ServerSocket listener;
  private ScheduledExecutorService timer;

  /** One registration of a user: its token, notification channel and expiry. */
  public static final class Subscription {
    final String user;
    final String token = newId();
    final String channel = newId();
    volatile int expires;
    volatile long expiresAt;
    volatile int renewals;
    volatile WebSocketChannel socket;

    Subscription(String user) {
      this.user = user;
    }

    /** How many times the subscriber renewed it (PUT). */
    public int getRenewals() {
      return renewals;
    }

    public boolean isConnected() {
      WebSocketChannel s = socket;
      return s != null && s.isOpen();
    }
  }

  /** A device registered for push: the server keeps undeliverable notifications for its token. */
  public static final class PushSubscription {
    final String id = newId();
    final String user;
    volatile String deviceToken;
    volatile String realm;

    PushSubscription(String user) {
      this.user = user;
    }

    public String getId() {
      return id;
    }

    public String getDeviceToken() {
      return deviceToken;
    }

    public String getRealm() {
      return realm;
    }
  }

  /** Wall-clock time read inside the JDK, so Robolectric's frozen clock does not replace it. */
  static long now() {
    return Clock.systemUTC().millis();
  }

  static String newId() {
    byte[] b = new byte[12];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  // ── control API (tests, start host) ────────────────────────────────────────

  /**
   * Listens on 127.0.0.1:port with the key store named by -Dcallserver.keyStore (default
   * target/tls/server.p12, password changeit).
   */
  public synchronized void start(int port) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("callserver.keyStore", "target/tls/server.p12"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    listener = context.getServerSocketFactory().createServerSocket();
    listener.setReuseAddress(true);
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    ServerSocket server = listener;
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          Thread t = new Thread(() -> serve(socket), "callserver-conn");
          t.setDaemon(true);
          t.start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    }, "callserver-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "callserver-timer");
      t.setDaemon(true);
      return t;
    });
    if (pingMillis > 0) timer.scheduleAtFixedRate(() -> ping(null), pingMillis, pingMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * Closes the listener and drops every channel without a close frame (the client sees 1006
   * and reconnects if the server starts again; subscriptions are kept).
   */
  public synchronized void stop() {
    try {
      if (listener != null) listener.close();
    } catch (IOException ignored) {
    }
    if (timer != null) timer.shutdownNow();
    for (Subscription s : subscriptions.values()) if (s.socket != null) s.socket.drop();
    listener = null;
  }

  public int getPort() {
    return listener != null ? listener.getLocalPort() : -1;
  }

  public synchronized void addAccount(String user, String password) {
    accounts.put(user, password);
  }

  synchronized boolean hasAccount(String user) {
    return accounts.containsKey(user);
  }

  /** The longest expiry granted to a subscription (requests asking more get this). */
  public void setMaxExpires(int seconds) {
    maxExpires = seconds;
  }

  /** Period of the ping frames on every open channel; 0 = none. Takes effect at start. */
  public void setPingInterval(long millis) {
    pingMillis = millis;
  }

  /** Runs the action after millis on the server's timer thread. */
  void schedule(Runnable action, long millis) {
    timer.schedule(action, millis, TimeUnit.MILLISECONDS);
  }

  /** Sends a ping frame on the user's open channels (all channels for null). */
  public void ping(String user) {
    for (Subscription s : subscriptions(user)) {
      WebSocketChannel c = s.socket;
      if (c == null || !c.isOpen()) continue;
      try {
        c.ping();
      } catch (IOException e) {
        c.drop();
      }
    }
  }

  /** The user's live subscriptions (all for null). */
  public synchronized List<Subscription> subscriptions(String user) {
    List<Subscription> list = new ArrayList<>();
    long now = now();
    subscriptions.values().removeIf(s -> s.expiresAt < now);
    for (Subscription s : subscriptions.values()) if (user == null || user.equals(s.user)) list.add(s);
    return list;
  }

  /** The user has a live subscription or a push subscription to hear of a call. */
  synchronized boolean reachable(String user) {
    if (!subscriptions(user).isEmpty()) return true;
    for (PushSubscription p : pushSubscriptions.values()) if (p.user.equals(user)) return true;
    return false;
  }

  public synchronized List<PushSubscription> pushSubscriptions() {
    return new ArrayList<>(pushSubscriptions.values());
  }

  /** Takes the notifications kept for a device token (each a {"notificationMessage":...} text). */
  public synchronized List<String> takePushes(String deviceToken) {
    List<String> kept = pushes.remove(deviceToken);
    return kept != null ? kept : new ArrayList<>();
  }

  /**
   * Drops the user's subscriptions: each channel gets a "gone" notification, and the tokens
   * are forgotten. Returns how many were dropped.
   */
  public int drop(String user) {
    List<Subscription> dropped = subscriptions(user);
    synchronized (this) {
      for (Subscription s : dropped) subscriptions.remove(s.token);
    }
    for (Subscription s : dropped) {
      JSONObject message = new JSONObject();
      put(message, "eventType", "gone");
      put(message, "reasonText", "Subscription removed by the server");
      send(s, stamp(message));
    }
    return dropped.size();
  }

  /**
   * Sends a notification to the user: {"notificationMessage": message}, with eventId,
   * statusCode and notificationChannelId filled in when missing. Returns true if it went out
   * on an open channel; otherwise it is kept for each of the user's push device tokens.
   */
  public boolean sendNotification(String user, JSONObject message) {
    stamp(message);
    boolean sent = false;
    String channel = "";
    for (Subscription s : subscriptions(user)) {
      channel = s.channel;
      sent |= send(s, message);
    }
    if (!sent) {
      put(message, "notificationChannelId", channel);
      String payload = wrap(message);
      synchronized (this) {
        for (PushSubscription p : pushSubscriptions.values()) {
          if (p.user.equals(user)) pushes.computeIfAbsent(p.deviceToken, k -> new ArrayList<>()).add(payload);
        }
      }
    }
    return sent;
  }

  /** The far-end line with this number (made on first use). */
  public Line line(String number) {
    return calls.line(number);
  }

  /** The call session a subscriber knows by this id, or null. */
  public Session session(String id) {
    return calls.session(id);
  }

  // ── notifications ──────────────────────────────────────────────────────────

  private JSONObject stamp(JSONObject message) {
    if (!message.has("eventId")) put(message, "eventId", "e" + eventIds.incrementAndGet());
    if (!message.has("statusCode")) put(message, "statusCode", 0);
    return message;
  }

  private boolean send(Subscription s, JSONObject message) {
    WebSocketChannel c = s.socket;
    if (c == null || !c.isOpen()) return false;
    put(message, "notificationChannelId", s.channel);
    try {
      c.sendText(wrap(message));
      return true;
    } catch (IOException e) {
      c.drop();
      return false;
    }
  }

  private static String wrap(JSONObject message) {
    return put(new JSONObject(), "notificationMessage", message).toString();
  }

  static JSONObject put(JSONObject o, String key, Object value) {
    try {
      return o.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  // ── HTTP ───────────────────────────────────────────────────────────────────

  /** One REST request; after-actions run once the reply has been written. */
  static final class Request {
    String method;
    String path;
    String query = "";
    final Map<String, String> headers = new HashMap<>();
    JSONObject body = new JSONObject();
    String user;
    final List<Runnable> after = new ArrayList<>();

    String param(String name) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0 && pair.substring(0, eq).equals(name)) {
          return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
      }
      return null;
    }
  }

  /** A reply: HTTP status and a JSON body. */
  static final class Reply {
    final int status;
    final JSONObject body;

    Reply(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
  }

  /** 200 with {service: {"statusCode": code, fields...}}. */
  static Reply reply(String service, int code, Object... fields) {
    JSONObject inner = put(new JSONObject(), "statusCode", code);
    for (int i = 0; i + 1 < fields.length; i += 2) put(inner, (String) fields[i], fields[i + 1]);
    return new Reply(200, put(new JSONObject(), service, inner));
  }

  /** An error in the library's alternate envelope, for requests without a service. */
  private static Reply failure(int status, String message) {
    JSONObject error = put(new JSONObject(), "error", put(new JSONObject(), "message", message));
    JSONObject body = put(new JSONObject(), "meta", put(new JSONObject(), "status_code", status));
    return new Reply(status, put(body, "results", error));
  }

  private void serve(Socket socket) {
    try {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      String[] start = readLine(in).split(" ");
      if (start.length < 2) return;
      Request r = new Request();
      r.method = start[0];
      String target = start[1];
      int q = target.indexOf('?');
      r.path = q < 0 ? target : target.substring(0, q);
      if (q >= 0) r.query = target.substring(q + 1);
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        int colon = line.indexOf(':');
        if (colon > 0) r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
      if ("websocket".equalsIgnoreCase(r.headers.get("upgrade"))) {
        upgrade(r, socket, in);
        return;
      }
      int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
      byte[] body = in.readNBytes(length);
      Reply reply;
      try {
        if (length > 0) r.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
        reply = route(r);
      } catch (JSONException e) {
        reply = failure(400, "Request body is not a JSON object: " + e.getMessage());
      }
      byte[] text = reply.body.toString().getBytes(StandardCharsets.UTF_8);
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : reply.status == 401 ? "Unauthorized" : "Error")
          + "\r\nContent-Type: application/json\r\nContent-Length: " + text.length + "\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.write(text);
      out.flush();
      socket.close();
      for (Runnable action : r.after) action.run();
    } catch (Exception e) {
      // handshake failure or a dropped connection
    } finally {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) throw new IOException("connection closed");
      if (c != '\r') line.write(c);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  /** The WebSocket channel: the path names the channel of a live subscription. */
  private void upgrade(Request r, Socket socket, InputStream in) throws Exception {
    String channelId = r.path.substring(r.path.lastIndexOf('/') + 1);
    Subscription subscription = null;
    for (Subscription s : subscriptions(null)) if (s.channel.equals(channelId)) subscription = s;
    if (subscription == null || r.headers.get("sec-websocket-key") == null) {
      socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
          .getBytes(StandardCharsets.ISO_8859_1));
      socket.close();
      return;
    }
    WebSocketChannel channel = WebSocketChannel.accept(channelId, r.headers.get("sec-websocket-key"), socket);
    WebSocketChannel previous = subscription.socket;
    subscription.socket = channel;
    if (previous != null) previous.drop();
    channel.readLoop(in);
  }

  private Reply route(Request r) {
    String path = r.path;
    r.user = authenticate(r);
    if (path.startsWith(BASE + "/user/")) {
      String rest = path.substring((BASE + "/user/").length());
      int slash = rest.indexOf('/');
      String user = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), StandardCharsets.UTF_8);
      if (r.user == null || !r.user.equals(user)) return failure(401, "Authentication failed for " + user);
      rest = slash < 0 ? "" : rest.substring(slash);
      if (rest.equals("/subscription") || rest.startsWith("/subscription/")) return subscription(r, rest);
      return calls.handle(r, rest);
    }
    if (r.user == null) return failure(401, "Authentication failed");
    if (path.equals(PUSH_PATH) || path.startsWith(PUSH_PATH + "/")) return push(r, path.substring(PUSH_PATH.length()));
    if (path.startsWith(BASE + "/sdp/")) return calls.sdpByUrl(path.substring((BASE + "/sdp/").length()));
    return failure(404, "No service at " + r.method + " " + path);
  }

  /** The account named by a Basic Authorization header whose password matches, or null. */
  private synchronized String authenticate(Request r) {
    String header = r.headers.get("authorization");
    if (header == null || !header.regionMatches(true, 0, "basic ", 0, 6)) return null;
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = pair.indexOf(':');
    if (colon < 0) return null;
    String user = pair.substring(0, colon);
    return pair.substring(colon + 1).equals(accounts.get(user)) ? user : null;
  }

  // ── subscription ───────────────────────────────────────────────────────────

  private Reply subscription(Request r, String rest) {
    String service = "subscribeResponse";
    String token = rest.startsWith("/subscription/") ? rest.substring("/subscription/".length()) : null;
    if (token == null) {
      if (!r.method.equals("POST")) return reply(service, 405, "description", r.method + " is not allowed here");
      JSONObject request = r.body.optJSONObject("subscribeRequest");
      if (request == null) return reply(service, 400, "description", "subscribeRequest is missing");
      Subscription s = new Subscription(r.user);
      renew(s, request);
      synchronized (this) {
        subscriptions.put(s.token, s);
      }
      JSONObject params = put(new JSONObject(), "notificationChannel", "/notification/" + s.channel);
      put(params, "expires", s.expires);
      return reply(service, 0, "subscription", BASE + "/user/" + r.user + "/subscription/" + s.token,
          "subscriptionParams", params);
    }
    Subscription s = null;
    for (Subscription live : subscriptions(r.user)) if (live.token.equals(token)) s = live;
    if (s == null) return reply(service, 46, "description", "Token is expired or invalid.");
    if (r.method.equals("PUT")) {
      JSONObject request = r.body.optJSONObject("subscribeRequest");
      renew(s, request != null ? request : new JSONObject());
      s.renewals++;
      return reply(service, 0, "subscriptionParams", put(new JSONObject(), "expires", s.expires));
    }
    if (r.method.equals("DELETE")) {
      synchronized (this) {
        subscriptions.remove(token);
      }
      WebSocketChannel c = s.socket;
      if (c != null) r.after.add(() -> c.close(1000, "Unsubscribed"));
      return reply(service, 0);
    }
    return reply(service, 405, "description", r.method + " is not allowed here");
  }

  private void renew(Subscription s, JSONObject request) {
    s.expires = Math.min(request.optInt("expires", maxExpires), maxExpires);
    s.expiresAt = now() + s.expires * 1000L;
  }

  // ── push subscription (paths invented by this replacement) ────────────────

  private Reply push(Request r, String rest) {
    String service = "pushSubscribeResponse";
    JSONObject request = r.body.optJSONObject("pushSubscribeRequest");
    if (rest.isEmpty() && r.method.equals("POST")) {
      if (request == null || request.optString("deviceToken").isEmpty() || request.optString("application").isEmpty()) {
        return reply(service, 400, "description", "pushSubscribeRequest needs application and deviceToken");
      }
      PushSubscription p;
      synchronized (this) {
        p = pushSubscriptions.get(request.optString("deviceToken"));
        if (p == null || !p.user.equals(r.user)) {
          p = new PushSubscription(r.user);
          pushSubscriptions.put(request.optString("deviceToken"), p);
        }
        p.deviceToken = request.optString("deviceToken");
        p.realm = request.optString("realm", null);
      }
      return reply(service, 0, "subscriptionId", p.id);
    }
    String id = rest.startsWith("/") ? rest.substring(1) : rest;
    synchronized (this) {
      PushSubscription p = null;
      for (PushSubscription known : pushSubscriptions.values()) if (known.id.equals(id) && known.user.equals(r.user)) p = known;
      if (p == null) return reply(service, 42, "description", "Push subscription " + id + " does not exist");
      if (r.method.equals("PUT")) {
        if (request == null || request.optString("deviceToken").isEmpty()) {
          return reply(service, 400, "description", "pushSubscribeRequest needs deviceToken");
        }
        pushSubscriptions.remove(p.deviceToken);
        p.deviceToken = request.optString("deviceToken");
        pushSubscriptions.put(p.deviceToken, p);
        return reply(service, 0);
      }
      if (r.method.equals("DELETE")) {
        pushSubscriptions.remove(p.deviceToken);
        return reply(service, 0);
      }
    }
    return reply(service, 405, "description", r.method + " is not allowed here");
  }
}
