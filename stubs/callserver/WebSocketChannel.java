/*
 * Replacement for the calling service's notification channel (stand-in, see README): one
 * RFC 6455 WebSocket connection of a subscriber. Server frames go out unmasked, client frames
 * arrive masked; text "ping" from the client is ignored, ping frames are answered with pong,
 * a close frame is echoed and ends the connection.
 */
package callserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class WebSocketChannel {
  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  final String channelId;
  private final Socket socket;
  private final OutputStream out;
  private volatile boolean open = true;

  private WebSocketChannel(String channelId, Socket socket) throws IOException {
    this.channelId = channelId;
    this.socket = socket;
    this.out = socket.getOutputStream();
  }

  /** Answers the upgrade request with 101 and returns the open channel. */
  static WebSocketChannel accept(String channelId, String key, Socket socket) throws Exception {
    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
        .digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
    WebSocketChannel channel = new WebSocketChannel(channelId, socket);
    channel.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    channel.out.flush();
    return channel;
  }

  boolean isOpen() {
    return open;
  }

  void sendText(String text) throws IOException {
    frame(0x1, text.getBytes(StandardCharsets.UTF_8));
  }

  /** A ping frame; the client answers pong and treats it as a reason to renew. */
  void ping() throws IOException {
    frame(0x9, new byte[0]);
  }

  /** Sends a close frame with the code and closes the connection. */
  void close(int code, String reason) {
    byte[] text = reason.getBytes(StandardCharsets.UTF_8);
    byte[] payload = new byte[2 + text.length];
    payload[0] = (byte) (code >> 8);
    payload[1] = (byte) code;
    System.arraycopy(text, 0, payload, 2, text.length);
    try {
      frame(0x8, payload);
    } catch (IOException ignored) {
    }
    drop();
  }

  /** Closes the connection without a close frame (the client sees 1006). */
  void drop() {
    open = false;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  private synchronized void frame(int opcode, byte[] payload) throws IOException {
    if (!open) throw new IOException("channel " + channelId + " is closed");
    int n = payload.length;
    out.write(0x80 | opcode);
    if (n < 126) {
      out.write(n);
    } else if (n < 65536) {
      out.write(126);
      out.write(n >> 8);
      out.write(n);
    } else {
      out.write(127);
      for (int i = 7; i >= 0; i--) out.write(i >= 4 ? 0 : (int) ((long) n >> (8 * i)));
    }
    out.write(payload);
    out.flush();
  }

  /** Reads client frames until the connection ends; runs on the connection's thread. */
  void readLoop(InputStream in) {
    try {
      while (open) {
        int b0 = in.read();
        int b1 = in.read();
        if (b0 < 0 || b1 < 0) break;
        long len = b1 & 0x7f;
        if (len == 126) len = (in.read() << 8) | in.read();
        else if (len == 127) {
          len = 0;
          for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
        }
        byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
        byte[] payload = in.readNBytes((int) len);
        if (payload.length < len) break;
        if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
        int opcode = b0 & 0x0f;
        if (opcode == 0x8) {
          int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1000;
          close(code, "");
        } else if (opcode == 0x9) {
          frame(0xA, payload);
        }
        // Text frames ("ping" sent as a liveness check), pongs and binary frames need no answer.
      }
    } catch (IOException ignored) {
    }
    drop();
  }
}
