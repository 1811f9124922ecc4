/*
 * Stand-in for the calling service's server (replacement, see README): the SDP its far ends
 * send. Answers keep the offer's media lines, pick the codecs both sides list and the matching
 * direction (sendonly -> recvonly, sendrecv -> sendrecv, inactive -> inactive); offers list the
 * far end's own codecs; re-offers (hold, unhold) keep the negotiated media with a new direction.
 */
package callserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Sdp {
  /** Static RTP payload types (RFC 3551) that need no rtpmap line. */
  private static final Map<String, String> STATIC = Map.of("0", "PCMU/8000", "8", "PCMA/8000", "9", "G722/8000",
      "18", "G729/8000", "13", "CN/8000");
  /** Payload type and rtpmap of each codec a far end may offer on its own. */
  private static final String[][] OWN = {{"111", "opus/48000/2"}, {"9", "G722/8000"}, {"0", "PCMU/8000"},
      {"8", "PCMA/8000"}, {"126", "telephone-event/8000"}, {"96", "VP8/90000"}, {"97", "H264/90000"}};

  /** One m= section. */
  static final class Media {
    String kind;
    int port;
    String proto = "UDP/TLS/RTP/SAVPF";
    final List<String> formats = new ArrayList<>();
    final Map<String, String> rtpmap = new LinkedHashMap<>();
    final Map<String, String> fmtp = new LinkedHashMap<>();
    String mid;
    String direction = "sendrecv";
    String setup;
    boolean rtcpMux;

    String codec(String format) {
      String map = rtpmap.containsKey(format) ? rtpmap.get(format) : STATIC.get(format);
      return map == null ? "" : map.substring(0, map.indexOf('/')).toLowerCase(Locale.ROOT);
    }
  }

  /** The identity of the side writing SDP: its media port, ICE credentials and certificate fingerprint. */
  static final class Endpoint {
    final int port;
    final String ufrag = CallServer.newId().substring(0, 8);
    final String pwd = CallServer.newId();
    final String fingerprint;
    final long sessionId = System.nanoTime() & 0xffffffffL;
    long version = 1;

    Endpoint(int port) {
      this.port = port;
      StringBuilder fp = new StringBuilder();
      String hex = CallServer.newId() + CallServer.newId() + CallServer.newId().substring(0, 16);
      for (int i = 0; i < 64; i += 2) fp.append(i == 0 ? "" : ":").append(hex, i, i + 2);
      fingerprint = fp.toString().toUpperCase(Locale.ROOT);
    }
  }

  static List<Media> parse(String sdp) {
    List<Media> list = new ArrayList<>();
    String sessionDirection = "sendrecv";
    Media m = null;
    for (String line : sdp == null ? new String[0] : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String[] f = line.substring(2).trim().split(" +");
        m = new Media();
        m.kind = f[0];
        m.port = f.length > 1 ? Integer.parseInt(f[1].split("/")[0]) : 0;
        if (f.length > 2) m.proto = f[2];
        for (int i = 3; i < f.length; i++) m.formats.add(f[i]);
        m.direction = sessionDirection;
        list.add(m);
      } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        if (m == null) sessionDirection = line.substring(2);
        else m.direction = line.substring(2);
      } else if (m != null && line.startsWith("a=rtpmap:")) {
        String[] f = line.substring(9).split(" ", 2);
        if (f.length == 2) m.rtpmap.put(f[0], f[1].trim());
      } else if (m != null && line.startsWith("a=fmtp:")) {
        String[] f = line.substring(7).split(" ", 2);
        if (f.length == 2) m.fmtp.put(f[0], f[1].trim());
      } else if (m != null && line.startsWith("a=mid:")) {
        m.mid = line.substring(6).trim();
      } else if (m != null && line.startsWith("a=setup:")) {
        m.setup = line.substring(8).trim();
      } else if (m != null && line.equals("a=rtcp-mux")) {
        m.rtcpMux = true;
      }
    }
    return list;
  }

  /** Direction of the first m= section of that kind in the text, or null. */
  static String direction(String sdp, String kind) {
    for (Media m : parse(sdp)) if (m.kind.equals(kind)) return m.port == 0 ? "inactive" : m.direction;
    return null;
  }

  /**
   * The answer to an offer, or null when no audio codec is common. held: the answering side
   * holds the call (it then only sends).
   */
  static String answer(String offer, List<String> codecs, boolean held, Endpoint self) {
    List<Media> answer = new ArrayList<>();
    boolean audio = false;
    for (Media o : parse(offer)) {
      Media a = new Media();
      a.kind = o.kind;
      a.proto = o.proto;
      a.mid = o.mid;
      a.rtcpMux = o.rtcpMux;
      boolean media = false;
      for (String format : o.formats) {
        String codec = o.codec(format);
        if (!contains(codecs, codec)) continue;
        a.formats.add(format);
        if (o.rtpmap.containsKey(format)) a.rtpmap.put(format, o.rtpmap.get(format));
        if (o.fmtp.containsKey(format)) a.fmtp.put(format, o.fmtp.get(format));
        media |= !codec.equals("telephone-event");
      }
      a.port = media && o.port != 0 ? self.port : 0;
      if (a.port == 0) {
        a.formats.clear();
        a.formats.add(o.formats.isEmpty() ? "0" : o.formats.get(0));
      }
      audio |= a.port != 0 && a.kind.equals("audio");
      boolean send = o.direction.equals("sendrecv") || o.direction.equals("recvonly");
      boolean receive = (o.direction.equals("sendrecv") || o.direction.equals("sendonly")) && !held;
      a.direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
      if (a.port == 0) a.direction = "inactive";
      a.setup = "active".equals(o.setup) ? "passive" : "active";
      answer.add(a);
    }
    return audio ? write(answer, self) : null;
  }

  /** A new offer from the side's own codecs: one audio line (and video if asked). */
  static String offer(List<String> codecs, boolean video, Endpoint self) {
    List<Media> offer = new ArrayList<>();
    for (String kind : video ? new String[] {"audio", "video"} : new String[] {"audio"}) {
      Media m = new Media();
      m.kind = kind;
      m.port = self.port;
      m.mid = String.valueOf(offer.size());
      m.rtcpMux = true;
      m.setup = "actpass";
      for (String[] own : OWN) {
        boolean isVideo = own[1].endsWith("/90000");
        if (isVideo == kind.equals("video") && contains(codecs, own[1].substring(0, own[1].indexOf('/')))) {
          m.formats.add(own[0]);
          m.rtpmap.put(own[0], own[1]);
          if (own[1].startsWith("telephone-event")) m.fmtp.put(own[0], "0-15");
        }
      }
      if (!m.formats.isEmpty()) offer.add(m);
    }
    return write(offer, self);
  }

  /** The side's last SDP offered again with a new direction (hold: sendonly, unhold: sendrecv). */
  static String reoffer(String previous, String direction, Endpoint self) {
    List<Media> offer = parse(previous);
    for (Media m : offer) {
      if (m.port == 0) continue;
      m.direction = direction;
      m.setup = "actpass";
    }
    return write(offer, self);
  }

  private static boolean contains(List<String> codecs, String codec) {
    for (String c : codecs) if (c.equalsIgnoreCase(codec)) return true;
    return false;
  }

  private static String write(List<Media> media, Endpoint self) {
    StringBuilder sb = new StringBuilder();
    sb.append("v=0\r\no=- ").append(self.sessionId).append(' ').append(self.version++).append(" IN IP4 127.0.0.1\r\n");
    sb.append("s=-\r\nt=0 0\r\n");
    StringBuilder mids = new StringBuilder();
    for (Media m : media) if (m.mid != null && m.port != 0) mids.append(' ').append(m.mid);
    if (mids.length() > 0) sb.append("a=group:BUNDLE").append(mids).append("\r\n");
    for (Media m : media) {
      sb.append("m=").append(m.kind).append(' ').append(m.port).append(' ').append(m.proto);
      for (String f : m.formats) sb.append(' ').append(f);
      sb.append("\r\nc=IN IP4 127.0.0.1\r\n");
      if (m.port != 0) {
        sb.append("a=ice-ufrag:").append(self.ufrag).append("\r\na=ice-pwd:").append(self.pwd).append("\r\n");
        sb.append("a=fingerprint:sha-256 ").append(self.fingerprint).append("\r\n");
        if (m.setup != null) sb.append("a=setup:").append(m.setup).append("\r\n");
      }
      if (m.mid != null) sb.append("a=mid:").append(m.mid).append("\r\n");
      sb.append("a=").append(m.direction).append("\r\n");
      if (m.rtcpMux) sb.append("a=rtcp-mux\r\n");
      for (Map.Entry<String, String> e : m.rtpmap.entrySet()) {
        sb.append("a=rtpmap:").append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
      }
      for (Map.Entry<String, String> e : m.fmtp.entrySet()) {
        sb.append("a=fmtp:").append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
      }
      if (m.port != 0) sb.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(m.port).append(" typ host\r\n");
    }
    return sb.toString();
  }
}
