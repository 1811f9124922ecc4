/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): a peer connection that does
 * the signalling only. Offers and answers are built as SDP text from the transceivers; descriptions are checked
 * and stored along the standard signalling state machine; ICE gathers one loopback host candidate for each new
 * set of local ICE credentials and connects once both descriptions are set. No media flows. As in the library,
 * every SDP step runs in order on one signalling thread, which also calls the observers back.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  /**
   * These four enums hold one constant each; the library's also list the other policies, such as
   * DISABLED, MAXBUNDLE, NEGOTIATE and RELAY.
   */
  public enum TcpCandidatePolicy { ENABLED }

  public enum BundlePolicy { BALANCED }

  public enum RtcpMuxPolicy { REQUIRE }

  public enum IceTransportsType { ALL }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  /** A STUN/TURN server; only loopback host candidates are gathered here, so none is contacted. */
  public static class IceServer {
    /**
     * The arguments are dropped here, whereas the library keeps the URI, username and password on
     * the server it builds.
     */
    public IceServer(String uri, String username, String password) {
    }
  }

  public static class RTCConfiguration {
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    /**
     * The server list is ignored here, where the library stores it in the configuration's
     * iceServers field.
     */
    public RTCConfiguration(List<IceServer> iceServers) {
    }
  }

  /**
   * Every method is abstract here, whereas the library gives onSelectedCandidatePairChanged and
   * onTrack empty default bodies, so its observers may leave them out.
   */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    /**
     * Nothing in this class calls onRenegotiationNeeded, onDataChannel, onAddStream,
     * onRemoveStream, onIceCandidatesRemoved, onIceConnectionReceivingChange or
     * onSelectedCandidatePairChanged; the library calls onRenegotiationNeeded, for one, after
     * addTrack changes what must be negotiated.
     */
    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

    void onTrack(RtpTransceiver transceiver);
  }

  private static final String TAG = "PeerConnection";
  /** The signalling thread: SDP steps run here in order and observers are called back from it. */
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "webrtc-signaling");
    thread.setDaemon(true);
    return thread;
  });
  private static final AtomicInteger CONNECTIONS = new AtomicInteger();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String[] DIRECTIONS = {"sendrecv", "sendonly", "recvonly", "inactive"};
  /** Payload type, encoding, fmtp (or null) of each codec offered. */
  private static final String[][] AUDIO_CODECS = {
      {"111", "opus/48000/2", "minptime=10;useinbandfec=1"}, {"0", "PCMU/8000", null}, {"8", "PCMA/8000", null},
      {"126", "telephone-event/8000", null}};
  /**
   * Fixed lists here, whereas the library builds its offer from the codecs its encoder and decoder
   * factories report, with RTCP feedback and header extension lines this text never writes.
   */
  private static final String[][] VIDEO_CODECS = {
      {"96", "VP8/90000", null},
      {"97", "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"}};

  /** One m-line as negotiated: its kind, protocol, first format, mid and transceiver (null if none takes it). */
  private static final class MLine {
    final String media;
    final String proto;
    final String format;
    final String mid;
    final RtpTransceiver transceiver;

    MLine(String media, String proto, String format, String mid, RtpTransceiver transceiver) {
      this.media = media;
      this.proto = proto;
      this.format = format;
      this.mid = mid;
      this.transceiver = transceiver;
    }

    MLine(Section section, String mid, RtpTransceiver transceiver) {
      this(section.media, section.proto, section.formats.get(0), mid, transceiver);
    }
  }

  /** A media section of an SDP text; its session part is the parent the attributes fall back to. */
  private static final class Section {
    final String media;
    final int port;
    final String proto;
    final List<String> formats;
    final List<String> lines = new ArrayList<>();
    final Section session;

    Section(String[] mLine, Section session) {
      this.media = mLine == null ? null : mLine[0];
      this.port = mLine == null ? 0 : Integer.parseInt(mLine[1].split("/")[0]);
      this.proto = mLine == null ? null : mLine[2];
      this.formats = mLine == null ? Collections.emptyList() : Arrays.asList(mLine).subList(3, mLine.length);
      this.session = session;
    }

    String attribute(String name) {
      for (String line : lines) {
        if (line.startsWith("a=" + name + ":")) {
          return line.substring(name.length() + 3);
        }
      }
      return session != null ? session.attribute(name) : null;
    }

    String direction() {
      for (Section part = this; part != null; part = part.session) {
        for (String direction : DIRECTIONS) {
          if (part.lines.contains("a=" + direction)) {
            return direction;
          }
        }
      }
      return "sendrecv";
    }

    String mid(int index) {
      String mid = attribute("mid");
      return mid != null ? mid : String.valueOf(index);
    }

    /** The encoding name/rate of a payload type, from its rtpmap or the static table. */
    String encoding(String payloadType) {
      for (String line : lines) {
        if (line.startsWith("a=rtpmap:" + payloadType + " ")) {
          return line.substring(line.indexOf(' ') + 1);
        }
      }
      return "0".equals(payloadType) ? "PCMU/8000" : "8".equals(payloadType) ? "PCMA/8000" : null;
    }
  }

  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<MLine> mLines = new ArrayList<>();
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private long sessionVersion = 1;
  /**
   * Random bytes rather than, as in the library, the SHA-256 of a DTLS certificate; no DTLS
   * handshake takes place here.
   */
  private final String fingerprint = randomFingerprint();
  private final String cname = randomString(16);
  /** Port of this connection's host candidate. */
  private final int port = 50000 + CONNECTIONS.getAndIncrement() % 10000;
  private String iceUfrag = randomString(4);
  private String icePwd = randomString(24);
  /** The local ICE ufrag the host candidate was gathered for. */
  private String gatheredUfrag;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private int offersCreated;
  private int answersCreated;
  private int localDescriptionsSet;
  private int remoteDescriptionsSet;
  private int remoteCandidates;
  private boolean closed;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  /** Reuses a transceiver of the track's kind that has no track, else adds a sending one. */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    synchronized (this) {
      if (track == null) {
        throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
      }
      if (closed) {
        throw new IllegalStateException("C++ addTrack failed.");
      }
      for (RtpTransceiver transceiver : transceivers) {
        if (transceiver.getMediaType() == track.mediaType() && transceiver.sender.track() == null
            && !transceiver.isStopped()) {
          transceiver.sender.setTrack(track, false);
          RtpTransceiver.RtpTransceiverDirection direction = transceiver.getDirection();
          transceiver.setDirection(direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
              ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
              : direction == RtpTransceiver.RtpTransceiverDirection.INACTIVE
                  ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY : direction);
          return transceiver.sender;
        }
      }
      RtpTransceiver transceiver = newTransceiver(track.mediaType(), RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
          track, streamIds);
      return transceiver.sender;
    }
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** An IceRestart constraint gives the offer new ICE credentials. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      String sdp = null;
      synchronized (this) {
        if (!closed) {
          // Only IceRestart is read; the library also honours constraints such as
          // OfferToReceiveAudio and OfferToReceiveVideo, which are ignored here.
          if (constraints != null && constraints.isTrue("IceRestart")) {
            iceUfrag = randomString(4);
            icePwd = randomString(24);
          }
          sdp = buildOffer();
          offersCreated++;
        }
      }
      if (sdp == null) {
        sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      } else {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
      }
    });
  }

  /** Answers the remote offer: its m-lines, the codecs both sides list, the directions both allow. */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      String sdp = null;
      synchronized (this) {
        if (!closed && (signalingState == SignalingState.HAVE_REMOTE_OFFER
            || signalingState == SignalingState.HAVE_LOCAL_PRANSWER)) {
          sdp = buildAnswer();
          answersCreated++;
        }
      }
      if (sdp == null) {
        sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
      } else {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
      }
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SIGNALING.execute(() -> setDescription(sdpObserver, sdp, true));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SIGNALING.execute(() -> setDescription(sdpObserver, sdp, false));
  }

  /** Accepts a well-formed candidate for an m-line of the remote description. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
      return false;
    }
    String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
    List<Section> sections = parse(remoteDescription.description);
    boolean knownMLine = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size();
    for (int i = 0; i < sections.size(); i++) {
      knownMLine |= sections.get(i).mid(i).equals(candidate.sdpMid);
    }
    if (!line.startsWith("candidate:") || line.split(" ").length < 8 || !knownMLine) {
      return false;
    }
    // An accepted candidate is only counted for getStats and never checked, whereas the library
    // hands it to ICE.
    remoteCandidates++;
    return true;
  }

  /** Reports at once one report of this connection's signalling. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    // The track argument is ignored and the answer is always true with a single report of
    // signalling counters, whereas the library limits its legacy reports to the given track and
    // sends many of them.
    StatsReport report;
    synchronized (this) {
      StringBuilder tones = new StringBuilder();
      for (RtpTransceiver transceiver : transceivers) {
        tones.append(transceiver.sender.dtmf().tones());
      }
      report = new StatsReport("PeerConnection", "peerConnection", System.currentTimeMillis(), new StatsReport.Value[] {
          new StatsReport.Value("signalingState", signalingState.name()),
          new StatsReport.Value("iceGatheringState", iceGatheringState.name()),
          new StatsReport.Value("iceConnectionState", iceConnectionState.name()),
          new StatsReport.Value("offersCreated", String.valueOf(offersCreated)),
          new StatsReport.Value("answersCreated", String.valueOf(answersCreated)),
          new StatsReport.Value("localDescriptionsSet", String.valueOf(localDescriptionsSet)),
          new StatsReport.Value("remoteDescriptionsSet", String.valueOf(remoteDescriptionsSet)),
          new StatsReport.Value("remoteCandidatesAdded", String.valueOf(remoteCandidates)),
          new StatsReport.Value("transceivers", String.valueOf(transceivers.size())),
          new StatsReport.Value("dtmfTonesInserted", tones.toString())});
    }
    statsObserver.onComplete(new StatsReport[] {report});
    return true;
  }

  /** Closes the connection: signalling and ICE go CLOSED, transceivers stop. */
  public void dispose() {
    synchronized (this) {
      if (closed) {
        return;
      }
      // Only a flag is set here; the library's dispose frees the native connection, after which no
      // method may be called, while here later calls just meet a closed connection.
      closed = true;
      signalingState = SignalingState.CLOSED;
      iceConnectionState = IceConnectionState.CLOSED;
      for (RtpTransceiver transceiver : transceivers) {
        transceiver.stop();
      }
    }
    SIGNALING.execute(() -> {
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
    });
  }

  private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
    List<Runnable> events = new ArrayList<>();
    String error;
    synchronized (this) {
      error = local ? applyLocal(sdp, events) : applyRemote(sdp, events);
    }
    String what = (local ? "local " : "remote ") + (sdp != null ? sdp.type : null);
    if (error != null) {
      Logging.log(Logging.Severity.LS_ERROR, TAG, "Failed to set " + what + ": " + error);
      sdpObserver.onSetFailure("Failed to set " + what + " sdp: " + error);
      return;
    }
    Logging.log(Logging.Severity.LS_INFO, TAG, "Set " + what + ", signaling state " + signalingState());
    for (Runnable event : events) {
      event.run();
    }
    sdpObserver.onSetSuccess();
    connectIce();
  }

  /** Null when the description was set, else why not. Observer calls are queued in events. */
  private String applyLocal(SessionDescription sdp, List<Runnable> events) {
    String error = check(sdp, true);
    if (error != null) {
      return error;
    }
    List<Section> sections = parse(sdp.description);
    if (sdp.type == SessionDescription.Type.OFFER) {
      error = checkKeepsMLines(sections);
      for (int i = mLines.size(); error == null && i < sections.size(); i++) {
        if (transceiverWithMid(sections.get(i).mid(i)) == null) {
          error = "No transceiver has the mid of m-line " + i + ".";
        }
      }
      if (error != null) {
        return error;
      }
      for (int i = mLines.size(); i < sections.size(); i++) {
        String mid = sections.get(i).mid(i);
        mLines.add(new MLine(sections.get(i), mid, transceiverWithMid(mid)));
      }
    } else if (sections.size() != parse(remoteDescription.description).size()) {
      return "The answer does not have one m-line for each m-line of the offer.";
    }
    changeSignalingState(sdp.type, true, events);
    String text = sdp.description;
    String ufrag = sections.isEmpty() ? null : sections.get(0).attribute("ice-ufrag");
    if (ufrag != null && !ufrag.equals(gatheredUfrag)) {
      gather(ufrag, sections, events);
    }
    if (ufrag != null && ufrag.equals(gatheredUfrag)) {
      text = withCandidates(text);
    }
    localDescription = new SessionDescription(sdp.type, text);
    localDescriptionsSet++;
    return null;
  }

  private String applyRemote(SessionDescription sdp, List<Runnable> events) {
    String error = check(sdp, false);
    if (error != null) {
      return error;
    }
    List<Section> sections = parse(sdp.description);
    if (sdp.type == SessionDescription.Type.OFFER) {
      error = checkKeepsMLines(sections);
      if (error != null) {
        return error;
      }
      String previousUfrag = remoteUfrag();
      String ufrag = sections.isEmpty() ? null : sections.get(0).attribute("ice-ufrag");
      if (previousUfrag != null && !previousUfrag.equals(ufrag)) {
        // The remote side restarts ICE: so do we.
        iceUfrag = randomString(4);
        icePwd = randomString(24);
      }
      for (int i = mLines.size(); i < sections.size(); i++) {
        mLines.add(takeMLine(sections.get(i), sections.get(i).mid(i)));
      }
    } else if (sections.size() != parse(localDescription.description).size()) {
      return "The answer does not have one m-line for each m-line of the offer.";
    }
    remoteDescription = sdp;
    remoteDescriptionsSet++;
    changeSignalingState(sdp.type, false, events);
    for (int i = 0; i < sections.size(); i++) {
      RtpTransceiver transceiver = mLines.get(i).transceiver;
      String direction = sections.get(i).direction();
      if (transceiver != null && !transceiver.receiving && sections.get(i).port != 0
          && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
        transceiver.receiving = true;
        RtpReceiver receiver = transceiver.getReceiver();
        MediaStream stream = new MediaStream(receiver.track());
        events.add(() -> observer.onTrack(transceiver));
        events.add(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
      }
    }
    return null;
  }

  /** The checks every description passes: open connection, text that parses, a state that allows it. */
  private String check(SessionDescription sdp, boolean local) {
    if (closed) {
      return "The peer connection is closed.";
    }
    if (sdp == null || sdp.type == null || sdp.description == null) {
      return "SessionDescription is NULL.";
    }
    if (parse(sdp.description) == null) {
      return "Failed to parse SessionDescription.";
    }
    return nextSignalingState(sdp.type, local) == null ? "Called in wrong state: " + signalingState : null;
  }

  /** m-lines already negotiated must keep their place, kind and mid. */
  private String checkKeepsMLines(List<Section> sections) {
    if (sections.size() < mLines.size()) {
      return "The offer has fewer m-lines than were negotiated.";
    }
    for (int i = 0; i < mLines.size(); i++) {
      if (!sections.get(i).media.equals(mLines.get(i).media) || !sections.get(i).mid(i).equals(mLines.get(i).mid)) {
        return "The order of m-lines in the offer does not match the negotiated order.";
      }
    }
    return null;
  }

  private SignalingState nextSignalingState(SessionDescription.Type type, boolean local) {
    SignalingState state = signalingState;
    boolean offered = state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
        || state == (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER);
    switch (type) {
      case OFFER:
        SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        return state == SignalingState.STABLE || state == haveOffer ? haveOffer : null;
      case PRANSWER:
        return offered ? (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER) : null;
      default:
        return offered ? SignalingState.STABLE : null;
    }
  }

  private void changeSignalingState(SessionDescription.Type type, boolean local, List<Runnable> events) {
    SignalingState next = nextSignalingState(type, local);
    if (next != signalingState) {
      signalingState = next;
      events.add(() -> observer.onSignalingChange(next));
    }
  }

  /** Gathers the host candidate for new local ICE credentials: GATHERING, the candidate, COMPLETE. */
  private void gather(String ufrag, List<Section> sections, List<Runnable> events) {
    gatheredUfrag = ufrag;
    iceGatheringState = IceGatheringState.COMPLETE;
    events.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
    for (int i = 0; i < sections.size(); i++) {
      if (sections.get(i).port != 0) {
        IceCandidate candidate = new IceCandidate(sections.get(i).mid(i), i, candidateLine(ufrag));
        events.add(() -> observer.onIceCandidate(candidate));
        break;
      }
    }
    events.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  /** With both descriptions set, ICE checks the loopback pair and connects. */
  private void connectIce() {
    synchronized (this) {
      if (closed || localDescription == null || remoteDescription == null
          || iceConnectionState != IceConnectionState.NEW) {
        return;
      }
      // ICE connects here with no remote candidate and no connectivity check, where the library
      // needs a working candidate pair before it reports CONNECTED.
      iceConnectionState = IceConnectionState.CONNECTED;
    }
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
  }

  private String candidateLine(String ufrag) {
    return "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag;
  }

  /** Adds the host candidate to each m-line in use that lists none, and makes it that m-line's address. */
  private String withCandidates(String text) {
    List<List<String>> parts = new ArrayList<>();
    for (String line : text.split("\r?\n")) {
      if (parts.isEmpty() || line.startsWith("m=")) {
        parts.add(new ArrayList<>());
      }
      parts.get(parts.size() - 1).add(line);
    }
    StringBuilder out = new StringBuilder();
    for (List<String> part : parts) {
      String[] mLine = part.get(0).split(" ");
      boolean add = part.get(0).startsWith("m=") && !mLine[1].equals("0")
          && part.stream().noneMatch(line -> line.startsWith("a=candidate:"));
      for (String line : part) {
        if (add && line.startsWith("m=")) {
          mLine[1] = String.valueOf(port);
          line = String.join(" ", mLine);
        } else if (add && line.equals("c=IN IP4 0.0.0.0")) {
          line = "c=IN IP4 127.0.0.1";
        }
        line(out, line);
      }
      if (add) {
        line(out, "a=" + candidateLine(gatheredUfrag));
      }
    }
    return out.toString();
  }

  private String buildOffer() {
    List<MLine> offered = new ArrayList<>(mLines);
    for (RtpTransceiver transceiver : transceivers) {
      if (!negotiated(transceiver) && !transceiver.isStopped()) {
        if (transceiver.mid == null || mLines.stream().anyMatch(line -> line.mid.equals(transceiver.mid))) {
          transceiver.mid = freeMid();
        }
        String media = kind(transceiver);
        offered.add(new MLine(media, "UDP/TLS/RTP/SAVPF", ("video".equals(media) ? VIDEO_CODECS : AUDIO_CODECS)[0][0],
            transceiver.mid, transceiver));
      }
    }
    StringBuilder sdp = sessionPart(offered);
    for (MLine line : offered) {
      RtpTransceiver transceiver = line.transceiver;
      String[][] codecs = "video".equals(line.media) ? VIDEO_CODECS : AUDIO_CODECS;
      if (transceiver == null || transceiver.isStopped()) {
        rejectedSection(sdp, line.media, line.proto, line.format, line.mid);
      } else {
        mediaSection(sdp, transceiver, line.proto, line.mid, Arrays.asList(codecs), "actpass",
            transceiver.getDirection());
      }
    }
    return sdp.toString();
  }

  private String buildAnswer() {
    List<Section> offer = parse(remoteDescription.description);
    List<MLine> answered = new ArrayList<>();
    StringBuilder media = new StringBuilder();
    for (int i = 0; i < offer.size(); i++) {
      Section section = offer.get(i);
      RtpTransceiver transceiver = mLines.get(i).transceiver;
      List<String[]> codecs = new ArrayList<>();
      boolean mediaCodec = false;
      for (String payloadType : section.formats) {
        String encoding = section.encoding(payloadType);
        for (String[] codec : "video".equals(section.media) ? VIDEO_CODECS : AUDIO_CODECS) {
          if (encoding != null && nameAndRate(encoding).equalsIgnoreCase(nameAndRate(codec[1]))) {
            codecs.add(new String[] {payloadType, encoding, codec[2]});
            mediaCodec |= !codec[1].startsWith("telephone-event");
          }
        }
      }
      if (transceiver == null || transceiver.isStopped() || section.port == 0 || !mediaCodec) {
        rejectedSection(media, section.media, section.proto, section.formats.get(0), section.mid(i));
        continue;
      }
      answered.add(mLines.get(i));
      String direction = section.direction();
      RtpTransceiver.RtpTransceiverDirection local = transceiver.getDirection();
      boolean send = sends(local) && (direction.equals("sendrecv") || direction.equals("recvonly"));
      boolean receive = (local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
          || local == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
          && (direction.equals("sendrecv") || direction.equals("sendonly"));
      String setup = "active".equals(section.attribute("setup")) ? "passive" : "active";
      mediaSection(media, transceiver, section.proto, section.mid(i), codecs, setup,
          // in enum order: SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE
          RtpTransceiver.RtpTransceiverDirection.values()[(send ? 0 : 2) + (receive ? 0 : 1)]);
    }
    return sessionPart(answered).append(media).toString();
  }

  /** v=, o=, s=, t= and the BUNDLE group of the m-lines in use. */
  private StringBuilder sessionPart(List<MLine> bundled) {
    StringBuilder sdp = new StringBuilder();
    line(sdp, "v=0");
    line(sdp, "o=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1");
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    StringBuilder group = new StringBuilder();
    for (MLine mLine : bundled) {
      if (mLine.transceiver != null && !mLine.transceiver.isStopped()) {
        group.append(' ').append(mLine.mid);
      }
    }
    if (group.length() > 0) {
      line(sdp, "a=group:BUNDLE" + group);
    }
    return sdp;
  }

  private void mediaSection(StringBuilder sdp, RtpTransceiver transceiver, String proto, String mid,
      List<String[]> codecs, String setup, RtpTransceiver.RtpTransceiverDirection direction) {
    boolean gathered = iceUfrag.equals(gatheredUfrag);
    StringBuilder mLine = new StringBuilder("m=" + kind(transceiver) + " " + (gathered ? port : 9) + " " + proto);
    for (String[] codec : codecs) {
      mLine.append(' ').append(codec[0]);
    }
    line(sdp, mLine.toString());
    line(sdp, "c=IN IP4 " + (gathered ? "127.0.0.1" : "0.0.0.0"));
    if (gathered) {
      line(sdp, "a=" + candidateLine(iceUfrag));
    }
    line(sdp, "a=ice-ufrag:" + iceUfrag);
    line(sdp, "a=ice-pwd:" + icePwd);
    line(sdp, "a=fingerprint:sha-256 " + fingerprint);
    line(sdp, "a=setup:" + setup);
    line(sdp, "a=mid:" + mid);
    line(sdp, "a=" + DIRECTIONS[direction.ordinal()]);
    MediaStreamTrack track = sends(direction) ? transceiver.sender.track() : null;
    if (track != null && !transceiver.sender.streamIds.isEmpty()) {
      line(sdp, "a=msid:" + transceiver.sender.streamIds.get(0) + " " + track.id());
    }
    line(sdp, "a=rtcp-mux");
    for (String[] codec : codecs) {
      line(sdp, "a=rtpmap:" + codec[0] + " " + codec[1]);
      if (codec[2] != null) {
        line(sdp, "a=fmtp:" + codec[0] + " " + codec[2]);
      }
    }
    if (track != null) {
      line(sdp, "a=ssrc:" + transceiver.sender.ssrc + " cname:" + cname);
    }
  }

  private static void rejectedSection(StringBuilder sdp, String media, String proto, String format, String mid) {
    line(sdp, "m=" + media + " 0 " + proto + " " + format);
    line(sdp, "c=IN IP4 0.0.0.0");
    line(sdp, "a=mid:" + mid);
    line(sdp, "a=inactive");
  }

  private static void line(StringBuilder sdp, String line) {
    sdp.append(line).append("\r\n");
  }

  /** The transceiver for a new m-line of a remote offer: one of its kind not negotiated, else a new receiving one. */
  private MLine takeMLine(Section section, String mid) {
    RtpTransceiver taken = null;
    if ("audio".equals(section.media) || "video".equals(section.media)) {
      MediaStreamTrack.MediaType type = "video".equals(section.media) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
          : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
      for (RtpTransceiver transceiver : transceivers) {
        if (taken == null && transceiver.getMediaType() == type && !negotiated(transceiver)
            && !transceiver.isStopped()) {
          taken = transceiver;
        }
      }
      if (taken == null) {
        taken = newTransceiver(type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null, Collections.emptyList());
      }
      taken.mid = mid;
    }
    return new MLine(section, mid, taken);
  }

  private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type,
      RtpTransceiver.RtpTransceiverDirection direction, MediaStreamTrack track, List<String> streamIds) {
    String remoteId = randomString(12);
    MediaStreamTrack remoteTrack = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(remoteId)
        : new AudioTrack(remoteId);
    RtpTransceiver transceiver = new RtpTransceiver(type, direction,
        new RtpSender(track, streamIds, RANDOM.nextInt() & 0xffffffffL), new RtpReceiver(remoteTrack));
    transceivers.add(transceiver);
    return transceiver;
  }

  /** Whether the transceiver has an m-line in a description set so far. */
  private boolean negotiated(RtpTransceiver transceiver) {
    return mLines.stream().anyMatch(line -> line.transceiver == transceiver);
  }

  private RtpTransceiver transceiverWithMid(String mid) {
    for (RtpTransceiver transceiver : transceivers) {
      if (mid.equals(transceiver.mid)) {
        return transceiver;
      }
    }
    return null;
  }

  private String freeMid() {
    for (int mid = 0; ; mid++) {
      boolean used = transceiverWithMid(String.valueOf(mid)) != null;
      for (MLine line : mLines) {
        used |= line.mid.equals(String.valueOf(mid));
      }
      if (!used) {
        return String.valueOf(mid);
      }
    }
  }

  private String remoteUfrag() {
    List<Section> sections = remoteDescription == null ? null : parse(remoteDescription.description);
    return sections == null || sections.isEmpty() ? null : sections.get(0).attribute("ice-ufrag");
  }

  private static boolean sends(RtpTransceiver.RtpTransceiverDirection direction) {
    return direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        || direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
  }

  private static String kind(RtpTransceiver transceiver) {
    return transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
  }

  private static String nameAndRate(String encoding) {
    String[] parts = encoding.split("/");
    return parts.length > 1 ? parts[0] + "/" + parts[1] : encoding;
  }

  /** The media sections of an SDP text, or null when it is not well-formed (v=0 first, o= and s=, m-lines). */
  private static List<Section> parse(String text) {
    String[] lines = text.split("\r?\n");
    if (!lines[0].equals("v=0")) {
      return null;
    }
    Section session = new Section(null, null);
    Section current = session;
    List<Section> sections = new ArrayList<>();
    for (String line : lines) {
      if (line.isEmpty()) {
        continue;
      }
      if (line.length() < 2 || line.charAt(1) != '=') {
        return null;
      }
      if (line.startsWith("m=")) {
        String[] fields = line.substring(2).split(" ");
        if (fields.length < 4 || !fields[1].matches("\\d+(/\\d+)?")) {
          return null;
        }
        current = new Section(fields, session);
        sections.add(current);
      } else {
        current.lines.add(line);
      }
    }
    return session.lines.stream().anyMatch(line -> line.startsWith("o="))
        && session.lines.stream().anyMatch(line -> line.startsWith("s=")) ? sections : null;
  }

  private static String randomString(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < length; i++) {
      text.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }
    return text.toString();
  }

  private static String randomFingerprint() {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      text.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    }
    return text.toString();
  }
}
