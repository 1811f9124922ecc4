/*
 * Holds one peer-connection call: its local audio and video tracks and senders, the local and
 * remote renderer views, and the offer/answer state. updateStreams creates or reuses tracks and
 * sets transceiver directions, and sendOffer runs it before asking an SDP observer for an offer;
 * remote offers and answers are set through observers that call back into the create and
 * set-description methods here. ICE candidates are cached until both descriptions exist and are
 * flushed once a remote description is set. A CallState snapshot taken before each offer lets
 * rollbackSdp restore media and descriptions, while dispose and resetPeerConnection tear the
 * connection down and rebuild it.
 */
package com.ixroto.mobile.core.webrtc;

import android.hardware.Camera;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.view.SMSurfaceViewRenderer;

import app.errors.CodedException;

import executor.TaskExecutor;

import kotlin.collections.CollectionsKt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import negotiation.SdpActionResolver;
import negotiation.SdpActionResolver.SdpAction;
import app.sdp.SdpDescription;
import app.sdp.SdpParser;

import org.webrtc.AudioTrack;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.WebRtcAudioRecord;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import sdk.CallInfo;
import sdk.call.ErrorInfo;
import sdk.call.IceMode;
import sdk.call.LogLevel;
import sdk.call.SdkConfig;
import sdk.call.StreamOrigin;

import sdp.MediaStateModel;
import sdp.SdpUtilsKt;

import stats.StatsReporter;

import app.video.SurfaceRendererListener;
import app.video.VideoRendererView;

public class WebRTCCall implements SurfaceRendererListener {

    public static final Companion companion = new Companion(null);
    /**
     * Observer of the current peer connection; resetPeerConnection replaces it together with the
     * connection and points it back at this call.
     */
    public PeerConnectionObserver connectionObserver;
    /**
     * Set by dispose and cleared again by resetPeerConnection; while true, most public operations
     * do nothing and getLocalSdp returns null.
     */
    private boolean disposed;
    private final EglBase eglBase;
    private CallEventListener callListener;
    /**
     * Candidates that arrived before both local and remote SDP existed; each map carries
     * candidate, sdpMid and sdpMLineIndex keys, and addCachedIceCandidates hands them all on and
     * then empties the list.
     */
    private final ArrayList<HashMap<String, Object>> cachedIceCandidates;
    private String callId;
    private VideoRendererView localView;
    private VideoRendererView remoteView;
    private VideoSink localSink;
    private VideoSink remoteSink;
    /**
     * Used by createOffer and createAnswer, which throw an uninitialized-property exception if it
     * was never set; it is rebuilt before each offer, ICE restart and incoming offer.
     */
    private MediaConstraints mediaConstraints;
    /**
     * Snapshot of local SDP, audio, video, sending and hold state, taken by updateSdpState before
     * an offer; read by rollbackSdp and renegotiate, and set to null once an exchange finishes.
     */
    private CallState mediaState;
    private PeerConnection peerConnection;
    private final JpegFrameObserver frameObserver;
    private boolean onHold;
    private boolean videoMuted;
    /**
     * 1 means the front camera, as the switch callback writes it, and turns on mirroring of the
     * local view.
     */
    private int cameraFacing;
    private Camera.Size resolution;
    /**
     * Last remote SDP that was applied successfully, stored after crypto lines are removed and the
     * setup role is rewritten; together with the local description it decides whether ICE
     * candidates are added or cached.
     */
    private String remoteSdp;
    private RtpSender audioSender;
    private RtpSender videoSender;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private AudioTrack audioTrack;
    /**
     * Chooses which view's renderer is placed in the media-overlay Z order; starts as LOCAL.
     */
    private StreamOrigin videoOverlay;
    /**
     * Negotiated DTLS setup role; null or ACTPASS means it is not yet fixed, so the next remote
     * offer or answer infers it.
     */
    private SdpSetupRole dtlsRole;
    /**
     * Set by resetPeerConnection so that the next setCallListener call is used up without
     * replacing the listener.
     */
    private boolean listenerSwapPending;
    /**
     * Guard the swap of views and sinks that runs on the executor thread against releaseLocalView
     * and against other swaps.
     */
    private final ReentrantLock localViewLock;
    private final ReentrantLock remoteViewLock;
    private StatsReport[] statsReports;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public interface ExternalAudioProcessor {
        void process(ByteBuffer buffer, int length);
    }

    public WebRTCCall(PeerConnection peerConnection, CallEventListener listener, EglBase eglBase) {
        this.peerConnection = peerConnection;
        this.callListener = listener;
        this.eglBase = eglBase;
        this.callId = "";
        this.videoOverlay = StreamOrigin.LOCAL;
        // The initial camera facing and preview size come from the shared SDK configuration.
        this.cameraFacing = SdkConfig.getInstance().getPriority();
        this.resolution = SdkConfig.getInstance().getPreviewSize();
        this.cachedIceCandidates = new ArrayList<>();
        this.frameObserver = new JpegFrameObserver();
        this.remoteViewLock = new ReentrantLock();
        this.localViewLock = new ReentrantLock();
        SdkConfig.getInstance().getPreferredVideoCodec();
    }

    /**
     * Makes sure an audio sender with a live track exists, then creates, reuses or detaches the
     * local video track. A missing sender gets a new track added to the connection under stream id
     * SPDRASTRM, and a sender whose track was detached gets a fresh track through setTrack, so
     * senders and their transceivers are reused. A CodedException propagates to updateStreams,
     * which turns it into result 1.
     */
    private final void updateTracks(boolean audioEnabled, boolean isSendingVideo) throws CodedException {
        RtpSender audio = this.audioSender;
        if (audio == null) {
            AudioTrack track = this.audioTrack = WebRtcCallManager.Companion.getInstance().createAudioTrack();
            PeerConnection connection = this.peerConnection;
            // With no connection the sender stays null, so the next call tries to add a track
            // again.
            this.audioSender = connection != null ? connection.addTrack(track, CollectionsKt.listOf("SPDRASTRM")) : null;
        } else if (audio.track() == null) {
            AudioTrack track = this.audioTrack = WebRtcCallManager.Companion.getInstance().createAudioTrack();
            RtpSender sender = this.audioSender;
            if (sender != null) {
                sender.setTrack(track, true);
            }
        }

        // audioEnabled is passed straight through as the audio track's enabled state, so true
        // enables audio.
        this.setAudioEnabled(audioEnabled);
        if (isSendingVideo) {
            RtpSender video = this.videoSender;
            if (video == null) {
                // The video track is built for the current camera facing and resolution, with the
                // frame observer and shared EGL base attached.
                VideoTrack track = this.localVideoTrack = WebRtcCallManager.Companion.getInstance().createVideoTrack(this.cameraFacing, this.resolution, this.frameObserver, this.eglBase);
                PeerConnection connection = this.peerConnection;
                this.videoSender = connection != null ? connection.addTrack(track, CollectionsKt.listOf("SPDRASTRM")) : null;
            } else if (video.track() == null) {
                VideoTrack track = this.localVideoTrack = WebRtcCallManager.Companion.getInstance().createVideoTrack(this.cameraFacing, this.resolution, this.frameObserver, this.eglBase);
                RtpSender sender = this.videoSender;
                if (sender != null) {
                    sender.setTrack(track, true);
                }
            }
        } else {
            // Turning video off disables the track, forgets it and detaches it from the sender,
            // but keeps the sender so a later enable can reuse it through setTrack.
            MediaStreamTrack track = this.localVideoTrack;
            if (track != null) {
                track.setEnabled(false);
                this.localVideoTrack = null;
                RtpSender sender = this.videoSender;
                if (sender != null) {
                    sender.setTrack(null, true);
                }
            }
        }

    }

    /**
     * Nothing is reported to the handler when the call is already disposed.
     * setLocalOfferAutomatically is true for renegotiation and video offers and false for modified
     * offers.
     */
    private final void sendOffer(boolean enableAudio, boolean enableVideo, boolean hold, boolean setLocalOfferAutomatically, final ResultCallback handler) {
        if (!this.disposed) {
            LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "CreatingOffer (Audio: " + enableAudio + ", Video: " + enableVideo + ", Hold: " + hold + ")");
            // The constraints and the CallState snapshot are made before the streams change, so
            // the snapshot records the media as it was before this offer.
            this.mediaConstraints = SdpUtilsKt.createOfferConstraints(hold, enableVideo, this.videoMuted);
            this.updateSdpState();
            // onHold changes only after the snapshot was taken, so rollbackSdp can restore the
            // previous hold value from it.
            this.onHold = hold;
            int updateResult = this.updateStreams(enableAudio, enableVideo, hold);
            if (updateResult != 0) {
                LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Stream cannot be updated");
                handler.onFail(new ErrorInfo(4013, (updateResult == 1 ? "Video" : "Audio") + " Stream cannot be updated."));
            } else {
                SDPObserver obs = new SDPObserver();
                obs.createOfferToWebRTCCall(this, setLocalOfferAutomatically, new SDPObserver.CompletionHandler() {
                    @Override
                    public void onCompletion(SDPObserver observer, boolean status, String sdp) {
                        // A success that arrives after the call was disposed is reported to the
                        // handler as a failure.
                        if (status && !isDisposed(WebRTCCall.this)) {
                            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Offer created successfully");
                            handler.onSuccess(sdp);
                        } else {
                            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Offer created failed");
                            handler.onFail(new ErrorInfo(4013, "Offer SDP can not be created."));
                        }

                    }
                });
            }
        }

    }

    /**
     * Collects final legacy stats, then releases the local view, stops every transceiver, drops
     * senders and tracks, and disposes the peer connection. A second call only logs a warning.
     */
    private final void dispose() {
        LogLevel level;
        String message;
        if (this.disposed) {
            level = LogLevel.WARNING;
            message = "WebRTC Call already disposed.";
        } else {
            // One-slot holder through which the stats callback, running on another thread, hands
            // its reports back to this method.
            StatsReport[][] rtcStats = new StatsReport[1][];

            for (int i = 0; i < 1; ++i) {
                rtcStats[i] = new StatsReport[1];
            }

            // onStatsCollected counts this down; with no connection nothing does, and the wait
            // below times out after 500 ms.
            CountDownLatch reportLatch = new CountDownLatch(1);
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Getting last statistics before dispose");
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                connection.getStats(reports -> onStatsCollected(rtcStats, reportLatch, reports), null);
            }

            // Waits briefly for the last legacy statistics before releasing the connection
            long timeout = 500;
            try {
                if (reportLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                    StatsReporter.INSTANCE.report(rtcStats[0]);
                } else {
                    String timeoutMessage = String.format(Locale.US, "Timeout(%d ms) occurred while waiting for old getStats API callback.", timeout);
                    LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", timeoutMessage);
                }
            } catch (InterruptedException e) {
                LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Exception occurred while waiting old getStats API ", e);
            }

            // The flag is set before teardown, so callbacks that check isDisposed from here on
            // treat the call as gone.
            this.disposed = true;
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Releasing allocated resources");
            this.releaseLocalView();
            connection = this.peerConnection;
            if (connection != null) {
                List<RtpTransceiver> transceivers = connection.getTransceivers();
                if (transceivers != null) {
                    for (RtpTransceiver transceiver : transceivers) {
                        transceiver.stop();
                    }
                }
            }

            // Senders and tracks are nulled so that updateTracks, after resetPeerConnection, adds
            // fresh ones to the new connection.
            this.audioSender = null;
            this.videoSender = null;
            this.audioTrack = null;
            this.localVideoTrack = null;
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Disposing peer connection");
            connection = this.peerConnection;
            if (connection != null) {
                connection.dispose();
            }

            level = LogLevel.INFO;
            message = "Allocated resources are released";
        }

        LogManager.log(level, "WebRTC.WebRTCCall", message);
    }

    /**
     * Stores the reports in the shared slot and releases the waiting dispose; reports that arrive
     * after the 500 ms timeout are never read.
     */
    private static final void onStatsCollected(StatsReport[][] rtcStats, CountDownLatch reportLatch, StatsReport[] statsReports) {
        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Getting statistics is completed");
        rtcStats[0] = statsReports;
        reportLatch.countDown();
    }

    private final WebRtcAudioRecord getAudioRecord() {
        return WebRtcCallManager.Companion.getInstance().getAudioInput();
    }

    /**
     * Returns the first transceiver of the given media type, or null when there is no connection,
     * no list, or no match.
     */
    private final RtpTransceiver findTransceiver(MediaStreamTrack.MediaType type) {
        PeerConnection connection = this.peerConnection;
        if (connection != null) {
            List<RtpTransceiver> transceivers = connection.getTransceivers();
            if (transceivers != null) {
                for (RtpTransceiver transceiver : transceivers) {
                    if (transceiver.getMediaType() == type) {
                        return transceiver;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sets a remote answer, or a provisional answer when isPrAnswer, with crypto lines removed.
     * Action SDP_ACTION_WA uses a RemoteMediaDropObserver and any other action a plain
     * SDPObserver. On success it clears the snapshot, stores the SDP as remoteSdp, flushes cached
     * candidates and gives the handler the current local SDP.
     */
    private final void applyAnswer(String remoteSdp, boolean isPrAnswer, SdpAction action, final ResultCallback handler) {
        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Answer came. Setting Remote Description! callId is " + this.callId);
        String remSdp = SdpUtilsKt.removeCryptoLines(remoteSdp);
        final SessionDescription.Type type;
        if (isPrAnswer) {
            type = SessionDescription.Type.PRANSWER;
        } else {
            type = SessionDescription.Type.ANSWER;
        }
        final SessionDescription remoteSessionDescription = new SessionDescription(type, remSdp);
        SDPObserver obs;
        if (action == SdpAction.SDP_ACTION_WA) {
            obs = new RemoteMediaDropObserver();
        } else {
            obs = new SDPObserver();
        }

        LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Setting remote SDP directly.");
        obs.setRemoteSDP(this, remoteSessionDescription, new SDPObserver.CompletionHandler() {
            @Override
            public void onCompletion(SDPObserver observer, boolean status, String result) {
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Answer is set successfully");
                if (status) {
                    resetSdpState(WebRTCCall.this);
                    // remoteSdp has to be stored before the flush, because addIceCandidates only
                    // passes candidates to the connection once remoteSdp is non-null.
                    setRemoteSdp(WebRTCCall.this, remoteSessionDescription.description);
                    flushCachedCandidates(WebRTCCall.this);
                    handler.onSuccess(WebRTCCall.this.getLocalSdp());
                } else {
                    handler.onFail(new ErrorInfo(4013, String.valueOf(type) + " can not be set"));
                }

            }
        });
    }

    private final boolean isResolutionSupported(Camera.Size size) {
        return true;
    }

    /**
     * These static accessors give the anonymous callbacks in this class and the camera switch
     * callback access to private state.
     */
    public static final void flushCachedCandidates(WebRTCCall call) {
        call.addCachedIceCandidates();
    }

    public static final void resetSdpState(WebRTCCall call) {
        call.clearSdpState();
    }

    public static final boolean isDisposed(WebRTCCall call) {
        return call.disposed;
    }

    public static final EglBase getEglBase(WebRTCCall call) {
        return call.eglBase;
    }

    public static final VideoSink getLocalSink(WebRTCCall call) {
        return call.localSink;
    }

    public static final VideoTrack getLocalVideoTrack(WebRTCCall call) {
        return call.localVideoTrack;
    }

    public static final VideoRendererView getLocalView(WebRTCCall call) {
        return call.localView;
    }

    public static final ReentrantLock getLocalViewLock(WebRTCCall call) {
        return call.localViewLock;
    }

    public static final ReentrantLock getRemoteViewLock(WebRTCCall call) {
        return call.remoteViewLock;
    }

    public static final VideoSink getRemoteSink(WebRTCCall call) {
        return call.remoteSink;
    }

    public static final void applyRemoteAnswer(WebRTCCall call, String remoteSdp, boolean isPrAnswer, SdpAction action, ResultCallback handler) {
        call.applyAnswer(remoteSdp, isPrAnswer, action, handler);
    }

    public static final boolean checkResolutionSupported(WebRTCCall call, Camera.Size size) {
        return call.isResolutionSupported(size);
    }

    /**
     * Only the stored value changes; the capturer does the actual switching.
     */
    public static final void setCameraFacing(WebRTCCall call, int cameraFacing) {
        call.cameraFacing = cameraFacing;
    }

    /**
     * Only the stored size changes; a running capturer keeps its format until changeCaptureFormat
     * is called.
     */
    public static final void setResolution(WebRTCCall call, Camera.Size resolution) {
        call.resolution = resolution;
    }

    public static final void setRemoteSdp(WebRTCCall call, String remoteSdp) {
        call.remoteSdp = remoteSdp;
    }

    public static final void setLocalSink(WebRTCCall call, VideoSink sink) {
        call.localSink = sink;
    }

    public static final void setLocalView(WebRTCCall call, VideoRendererView view) {
        call.localView = view;
    }

    public static final void setRemoteSink(WebRTCCall call, VideoSink sink) {
        call.remoteSink = sink;
    }

    /**
     * Under the local view lock, disables the local video track, releases the local view and
     * clears the sink reference; with no local track, nothing is touched.
     */
    private final void releaseLocalView() {
        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Waiting to acquire localVideoView lock");
        this.localViewLock.lock();
        try {
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "localVideoView lock is acquired");
            MediaStreamTrack track = this.localVideoTrack;
            if (track != null) {
                track.setEnabled(false);

                VideoRendererView view = this.localView;
                if (view != null) {
                    view.releaseView();
                }

                this.localSink = null;
            }
        } finally {
            this.localViewLock.unlock();
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "localVideoView lock is released");
        }
    }

    /**
     * Replaces mediaState with a fresh snapshot: the current local SDP, whether the audio track is
     * enabled, the hold flag, whether a local video track exists, and whether that track is
     * enabled for sending.
     */
    private final void updateSdpState() {
        (this.mediaState = new CallState()).setLocalSdp(this.getLocalSdp());
        CallState state = this.mediaState;
        if (state != null) {
            RtpSender sender = this.audioSender;
            state.setAudioEnabled(sender != null && sender.track() != null && sender.track().enabled());
            state.setOnHold(this.onHold);
        }

        state = this.mediaState;
        if (state != null) {
            // videoEnabled means a local track exists, while sendingVideo below means the sender's
            // track is enabled; rollbackSdp restores the two separately.
            state.setVideoEnabled(this.localVideoTrack != null);
        }

        state = this.mediaState;
        if (state != null) {
            RtpSender sender = this.videoSender;
            state.setSendingVideo(sender != null && sender.track() != null && sender.track().enabled());
        }

    }

    /**
     * Hands every cached candidate to addIceCandidates, then empties the cache; an empty cache is
     * skipped.
     */
    private final void addCachedIceCandidates() {
        if (this.cachedIceCandidates.isEmpty()) {
            return;
        }
        LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Cached ICE Candidates added to peer connection");
        this.addIceCandidates(this.cachedIceCandidates);
        this.cachedIceCandidates.clear();
    }

    private final void clearSdpState() {
        this.mediaState = null;
    }

    /**
     * On hold, audio becomes SEND_ONLY and video INACTIVE whatever isSendingMedia is. Otherwise,
     * sending gives SEND_RECV, and not sending gives RECV_ONLY, except that a transceiver
     * currently SEND_ONLY becomes INACTIVE. Example: leaving hold with video off, a video
     * transceiver that hold made INACTIVE becomes RECV_ONLY.
     */
    private final void configureTransceiver(RtpTransceiver transceiver, boolean isSendingMedia, boolean isOnHold) {
        if (isOnHold) {
            MediaStreamTrack.MediaType mediaType = transceiver.getMediaType();
            // A transceiver without a media type is left as it is.
            if (mediaType == null) {
                return;
            }

            switch (mediaType) {
                case MEDIA_TYPE_AUDIO:
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                    break;
                case MEDIA_TYPE_VIDEO:
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
                    break;
                default:
                    break;
            }

        } else {
            RtpTransceiver.RtpTransceiverDirection direction;
            if (isSendingMedia) {
                direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            } else if (transceiver.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) {
                direction = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            } else {
                direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            }

            transceiver.setDirection(direction);
        }
    }

    /**
     * Does nothing once disposed or without a connection; otherwise mediaConstraints must already
     * be set.
     */
    public final void createAnswer(SDPObserver sdpObserver) {
        if (!this.disposed) {
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                MediaConstraints constraints = this.mediaConstraints;
                if (constraints == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaConstraints");
                }

                connection.createAnswer(sdpObserver, constraints);
            }

        }
    }

    public final void createOffer(SDPObserver sdpObserver) {
        if (!this.disposed) {
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                MediaConstraints constraints = this.mediaConstraints;
                if (constraints == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mediaConstraints");
                }

                connection.createOffer(sdpObserver, constraints);
            }

        }
    }

    /**
     * Builds an offer with the IceRestart constraint, keeping the current hold flag and using
     * whether the local video track is enabled. The local description is set automatically, and
     * the resulting SDP is rewritten to the stored DTLS role before it reaches the handler.
     */
    public final void createIceRestartOffer(final ResultCallback handler) {
        if (!this.disposed) {
            MediaStreamTrack track = this.localVideoTrack;
            boolean videoEnabled = track != null && track.enabled();

            this.mediaConstraints = SdpUtilsKt.createOfferConstraints(this.onHold, videoEnabled, this.videoMuted);
            MediaConstraints constraints = this.mediaConstraints;
            if (constraints == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mediaConstraints");
            }

            // The IceRestart pair goes into a freshly built constraints object, and later offers
            // build their own, so it does not carry over.
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
            // The snapshot lets rollbackSdp restore state if this restart offer is later undone.
            this.updateSdpState();
            final SDPObserver obs = new SDPObserver();
            obs.createOfferToWebRTCCall(this, true, new SDPObserver.CompletionHandler() {
                @Override
                public void onCompletion(SDPObserver observer, boolean status, String sdp) {
                    if (status && !WebRTCCall.this.disposed) {
                        sdp = SdpUtilsKt.setSetupRole(sdp, WebRTCCall.this.getDtlsRole());
                        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "SDP is modified according to DTLS role " + WebRTCCall.this.getDtlsRole() + ". Modified SDP : \n" + sdp);
                        handler.onSuccess(sdp);
                    } else {
                        handler.onFail(new ErrorInfo(4013, "Ice restart offer SDP can not be created."));
                    }

                }
            });
        }

    }

    /**
     * Unlike renegotiation offers, this offer is not set as the local description;
     * processRemoteAnswer takes the offer SDP later, sets it with the role forced to ACTPASS, then
     * applies the answer.
     */
    public final void createModifiedOffer(boolean sendAudio, boolean sendVideo, boolean hold, final ResultCallback handler) {
        this.sendOffer(sendAudio, sendVideo, hold, false, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String setSdp = SdpUtilsKt.setSetupRole(result, WebRTCCall.this.getDtlsRole());
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "SDP is modified according to DTLS role " + WebRTCCall.this.getDtlsRole() + ". Modified SDP : \n" + setSdp);
                handler.onSuccess(setSdp);
            }

            @Override
            public void onFail(ErrorInfo error) {
                handler.onFail(error);
            }
        });
    }

    /**
     * Releases and forgets both views, then disposes; because localView is already null, dispose's
     * releaseLocalView releases no view a second time.
     */
    public final void release() {
        VideoRendererView view = this.remoteView;
        if (view != null) {
            view.releaseView();
            this.remoteView = null;
        }

        view = this.localView;
        if (view != null) {
            view.releaseView();
            this.localView = null;
        }

        this.dispose();
    }

    public final int getCameraFacing() {
        return this.cameraFacing;
    }

    public final Camera.Size getResolution() {
        return this.resolution;
    }

    public final SdpSetupRole getDtlsRole() {
        return this.dtlsRole;
    }

    public final SessionDescription getLocalSessionDescription() {
        SessionDescription description = null;
        if (!this.disposed) {
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                description = connection.getLocalDescription();
            }
        }

        return description;
    }

    /**
     * Null when disposed, when there is no connection, or before any local description is set;
     * addIceCandidates treats null as not ready.
     */
    public final String getLocalSdp() {
        if (this.disposed) {
            return null;
        }
        PeerConnection connection = this.peerConnection;
        SessionDescription sessionDescription = connection != null ? connection.getLocalDescription() : null;
        if (sessionDescription == null) {
            return null;
        }

        return sessionDescription.description;
    }

    /**
     * Builds a media-state model from the senders, view aspect ratios and remote SDP, and also
     * passes it to the listener's onStatsReady. Track toggles, stream updates and renderer updates
     * all go through here, so each of them notifies the listener.
     */
    public final MediaStateModel getCallState() {
        MediaStateModel info = new MediaStateModel();
        RtpSender audio = this.audioSender;
        info.audioEnabled = audio != null && audio.track() != null && audio.track().enabled();

        VideoRendererView remote = this.remoteView;
        Float remoteRatio;
        // A missing remote view or an unknown ratio gives 0.
        info.remoteAspectRatio = remote != null && (remoteRatio = remote.getVideoAspectRatio()) != null ? remoteRatio : 0.0F;

        float localRatio = 0.0F;
        VideoRendererView local = this.localView;
        if (local != null) {
            Float ratio = local.getVideoAspectRatio();
            if (ratio != null) {
                localRatio = ratio;
            }
        }

        info.localAspectRatio = localRatio;

        RtpSender video = this.videoSender;
        info.videoEnabled = video != null && video.track() != null && video.track().enabled();

        SessionDescription remoteDescription = this.getRemoteSessionDescription();
        if (remoteDescription != null) {
            SdpDescription videoSession = SdpParser.parseVideo(remoteDescription.description);
            if (videoSession != null) {
                // Remote video counts as on only when the remote side sends it: sendonly or
                // sendrecv.
                info.remoteVideoEnabled = Intrinsics.areEqual(videoSession.getDirection(), "sendonly") || Intrinsics.areEqual(videoSession.getDirection(), "sendrecv");
            }

            SdpDescription audioSession = SdpParser.parseAudio(remoteDescription.description);
            info.onHold = remoteDescription.description != null;
            if (!Intrinsics.areEqual(audioSession != null ? audioSession.getPort() : null, "")) {
                String port;
                boolean portIsZero = audioSession != null && (port = audioSession.getPort()) != null && Integer.parseInt(port) == 0;
                // An active remote audio line means the remote side is not holding
                if (!portIsZero
                        && !Intrinsics.areEqual(audioSession != null ? audioSession.getDirection() : null, "inactive")
                        && !Intrinsics.areEqual(audioSession != null ? audioSession.getDirection() : null, "sendonly")
                        && !Intrinsics.areEqual(audioSession != null ? audioSession.getAddress() : null, "0.0.0.0")) {
                    info.onHold = false;
                }
            }
        } else {
            info.onHold = false;
        }

        info.cameraPosition = this.cameraFacing;
        CallEventListener listener = this.callListener;
        if (listener != null) {
            listener.onStatsReady(info);
        }

        return info;
    }

    public final boolean isOnHold() {
        return this.onHold;
    }

    public final CallInfo getCallInfo() {
        return null;
    }

    /** Called when an SDP exchange step is done; nothing more is needed for audio calls. */
    public final void finishSdpNegotiation() {
    }

    public final SessionDescription getRemoteSessionDescription() {
        SessionDescription description = null;
        if (!this.disposed) {
            try {
                PeerConnection connection = this.peerConnection;
                SessionDescription remoteDescription = connection != null ? connection.getRemoteDescription() : null;
                String sdp = this.remoteSdp;
                description = sdp != null && remoteDescription != null ? new SessionDescription(remoteDescription.type, sdp) : remoteDescription;
            } catch (Exception e) {
                // the description stays null
            }
        }

        return description;
    }

    public final String getRemoteSdp() {
        return this.remoteSdp;
    }

    public final VideoTrack getRemoteVideoTrack() {
        return this.remoteVideoTrack;
    }

    public final VideoRendererView getRemoteView() {
        return this.remoteView;
    }

    public final StreamOrigin getVideoOverlay() {
        return this.videoOverlay;
    }

    public final CallEventListener getCallListener() {
        return this.callListener;
    }

    /**
     * Infers the DTLS role from the answer only while the role is null or ACTPASS, then applies
     * the answer with SDP_ACTION_SET, which uses a plain SDPObserver.
     */
    public final void handleRemoteAnswer(String remoteSDPStr, boolean isPrAnswer, ResultCallback handler) {
        SdpSetupRole role = this.dtlsRole;
        if (role == null || SdpSetupRole.ACTPASS == role) {
            SdpSetupRole inferredRole = this.dtlsRole = SdpUtilsKt.getNegotiatedSetupRole(remoteSDPStr, false);
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "DTLS role is inferred from Remote SDP. Role : " + inferredRole);
        }

        this.applyAnswer(remoteSDPStr, isPrAnswer, SdpAction.SDP_ACTION_SET, handler);
    }

    @Override
    public void onRendererUpdated() {
        // Rebuilding the state picks up the new aspect ratios and notifies the listener.
        this.getCallState();
    }

    /**
     * Picks an action from the previous and current SDPs, rebuilds the connection when the action
     * is RESET or the roles conflict, settles the DTLS role, then lets an observer set the offer
     * and produce an answer. NONE is treated as WA, so even an unchanged offer gets an answer,
     * through a RemoteMediaDropObserver.
     */
    public final void handleRemoteOffer(String remoteSDPStr, boolean sendAudio, boolean sendVideo, final ResultCallback handler) {
        if (!this.disposed) {
            LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Incoming offer received");
            // The constraints use sendVideo as passed in, before the hold override below.
            this.mediaConstraints = SdpUtilsKt.createOfferConstraints(this.onHold, sendVideo, this.videoMuted);
            // While on hold, the answer sends neither audio nor video.
            if (this.onHold) {
                sendAudio = false;
                sendVideo = false;
            }

            String previousRemoteSdp = this.remoteSdp;
            PeerConnection connection = this.peerConnection;
            String currentRemoteSdp = null;
            if (connection != null && connection.getRemoteDescription() != null) {
                SessionDescription description = connection.getRemoteDescription();
                currentRemoteSdp = description != null ? description.description : null;
            }

            connection = this.peerConnection;
            String currentLocalSdp = null;
            if (connection != null && connection.getLocalDescription() != null) {
                SessionDescription description = connection.getLocalDescription();
                currentLocalSdp = description != null ? description.description : null;
            }

            SdpAction action = SdpActionResolver.resolve(this, previousRemoteSdp, remoteSDPStr, currentRemoteSdp, currentLocalSdp);
            if (action == SdpAction.SDP_ACTION_NONE) {
                action = SdpAction.SDP_ACTION_WA;
            }

            LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Setting remote offer with action: " + action);
            if (action == SdpAction.SDP_ACTION_RESET) {
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Incoming offer is not suitable : " + remoteSDPStr);
                // Resetting disposes and rebuilds the connection and clears dtlsRole, so after a
                // reset the role step below runs whenever the offer yields a role.
                this.resetPeerConnection(sendVideo, false);
            } else if (SdpUtilsKt.hasSetupRole(remoteSDPStr, this.dtlsRole)) {
                LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "DTLS role conflict detected. Both sides are " + this.dtlsRole);
                this.resetPeerConnection(sendVideo, false);
            }

            String sdp = SdpUtilsKt.removeCryptoLines(remoteSDPStr);
            SdpSetupRole remoteRole = SdpUtilsKt.getNegotiatedSetupRole(sdp, false);
            SdpSetupRole currentRole = this.dtlsRole;
            // While the local role is open, the offer's setup is rewritten to ACTPASS before it is
            // set, and the role that getNegotiatedSetupRole reads from the offer is stored. With
            // no role in the offer, nothing changes.
            if ((currentRole == null || SdpSetupRole.ACTPASS == currentRole) && remoteRole != null) {
                sdp = String.valueOf(SdpUtilsKt.setSetupRole(sdp, SdpSetupRole.ACTPASS));
                this.dtlsRole = remoteRole;
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "DTLS role is inferred from Remote SDP. Role : " + remoteRole);
            }

            final SessionDescription remoteSessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            SDPObserver observer;
            if (action == SdpAction.SDP_ACTION_WA) {
                observer = new RemoteMediaDropObserver();
            } else {
                observer = new SDPObserver();
            }

            // An offer carrying a video line clears the video mute flag
            if (sdp != null && kotlin.text.StringsKt.contains(sdp, "m=video ", false)) {
                this.videoMuted = false;
            }

            observer.createAnswer(this, remoteSessionDescription, sendAudio, sendVideo, this.onHold, new SDPObserver.CompletionHandler() {
                @Override
                public void onCompletion(SDPObserver observer, boolean status, String answerSdp) {
                    if (status) {
                        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Incoming offer set successfully");
                        // The stored remoteSdp is the rewritten SDP, not the string that was
                        // received.
                        setRemoteSdp(WebRTCCall.this, remoteSessionDescription.description);
                        flushCachedCandidates(WebRTCCall.this);
                        handler.onSuccess(answerSdp);
                    } else {
                        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Incoming offer set failed");
                        handler.onFail(new ErrorInfo(4013, "Error while creating or setting answer"));
                    }
                }
            });
        }

    }

    /**
     * The views and mute flag are stored before any offer, because offer constraints read
     * videoMuted; tracks are then created with audio on, video set by isVideoCall, and no hold.
     */
    public final void initializeCall(boolean isVideoCall, boolean videoMuted, VideoRendererView localView, VideoRendererView remoteView) {
        this.videoMuted = videoMuted;
        this.localView = localView;
        this.remoteView = remoteView;
        this.updateStreams(true, isVideoCall, false);
    }

    /**
     * Disposes the old connection, clears the disposed flag, and creates a new connection whose
     * observer type depends on the configured ICE mode. Stats and the DTLS role are reset. With
     * isVideoUpdate, the streams are rebuilt on the new connection from the hold flag.
     */
    public final void resetPeerConnection(boolean isVideoCall, boolean isVideoUpdate) {
        LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Resetting peer connection, enable video: " + isVideoCall);
        // The next setCallListener call is used up, keeping the current listener.
        this.listenerSwapPending = true;
        this.dispose();
        // dispose leaves the flag true; clearing it lets the rebuilt connection be used.
        this.disposed = false;
        PeerConnectionObserver observer;
        if (SdkConfig.getInstance().getIceMode() == IceMode.ICE_TRICKLE) {
            observer = new TrickleIceObserver();
        } else {
            observer = new PeerConnectionObserver();
        }

        this.connectionObserver = observer;
        this.peerConnection = WebRtcCallManager.Companion.getInstance().createPeerConnection(this.connectionObserver);
        PeerConnectionObserver currentObserver = this.connectionObserver;
        if (currentObserver != null) {
            currentObserver.setWebRtcCall(this);
        }

        this.statsReports = null;
        this.dtlsRole = null;
        if (isVideoUpdate) {
            boolean hold = this.onHold;
            // Example: onHold true gives updateStreams(false, false, true); onHold false with
            // isVideoCall true gives (true, true, false).
            this.updateStreams(!hold, hold ? false : isVideoCall, hold);
        }

    }

    /**
     * Undoes a pending offer/answer step using the mediaState snapshot, choosing by signaling
     * state. STABLE needs nothing; HAVE_LOCAL_OFFER restores media, then sets the previous local
     * offer and the last remote answer again; HAVE_REMOTE_OFFER sets the connection's current
     * local description again as an answer.
     */
    public final void rollbackSdp(final ResultCallback handler) {
        LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Starting to rollback WebRTCCall");
        // The hold flag returns to its value before the offer being rolled back.
        if (this.mediaState != null) {
            this.onHold = this.mediaState.isOnHold();
        }
        PeerConnection connection = this.peerConnection;
        // With a null connection the state is null, not STABLE, so the call goes on to the remote
        // check, where the null description fails the rollback.
        if ((connection != null ? connection.signalingState() : null) == PeerConnection.SignalingState.STABLE) {
            LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Peer connection is stable no need to rollback");
            handler.onSuccess(this.getLocalSdp());
            this.clearSdpState();
            return;
        }

        // This description pairs the connection's type with the stored remoteSdp text when both
        // exist.
        final SessionDescription remoteDescription = this.getRemoteSessionDescription();
        if (remoteDescription == null) {
            LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Can not perform rollback operation since remoteSDP is null");
            handler.onFail(new ErrorInfo(4013, "Can not perform rollback operation since remoteSDP is null"));
            this.clearSdpState();
            return;
        }

        connection = this.peerConnection;
        if ((connection != null ? connection.signalingState() : null) == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            RtpSender sender = this.audioSender;
            boolean audioTrackEnabled = sender != null && sender.track() != null && sender.track().enabled();

            CallState state = this.mediaState;
            // Audio is toggled only when the snapshot differs from the live sender; a missing
            // snapshot counts as audio off.
            if (!(state != null && state.isAudioEnabled() == audioTrackEnabled)) {
                state = this.mediaState;
                if (!this.setAudioEnabled(state != null && state.isAudioEnabled())) {
                    handler.onFail(new ErrorInfo(4013, "Audio rollback failure"));
                    this.clearSdpState();
                    return;
                }
            }

            boolean streamHasVideo = this.localVideoTrack != null;
            state = this.mediaState;
            // If a local video track was added or removed since the snapshot, the streams are
            // rebuilt from the snapshot's audio and video flags, not on hold.
            if (!(state != null && state.isVideoEnabled() == streamHasVideo)) {
                state = this.mediaState;
                boolean audioEnabled = state != null && state.isAudioEnabled();
                CallState currentState = this.mediaState;
                boolean videoEnabled = currentState != null && currentState.isVideoEnabled();
                if (this.updateStreams(audioEnabled, videoEnabled, false) != 0) {
                    handler.onFail(new ErrorInfo(4013, "Media Stream rollback failure"));
                    this.clearSdpState();
                    return;
                }
            }

            state = this.mediaState;
            // When the snapshot had a video track, its sending state is restored from the
            // snapshot's sendingVideo flag.
            if (state != null && state.isVideoEnabled()) {
                state = this.mediaState;
                if (!this.setVideoEnabled(state != null && state.isSendingVideo())) {
                    handler.onFail(new ErrorInfo(4013, "Video rollback failure"));
                    this.clearSdpState();
                    return;
                }
            }

            SDPObserver observer = new SDPObserver();
            state = this.mediaState;
            observer.setLocalSDP(this, new SessionDescription(SessionDescription.Type.OFFER, state != null ? state.getLocalSdp() : null), new SDPObserver.CompletionHandler() {
                // Step 0 restores the previous local offer, step 1 re-applies the remote answer
                @Override
                public void onCompletion(SDPObserver observer, boolean status, String result) {
                    // The same handler object is passed to the second call, so the observer's step
                    // counter tells the two completions apart; a failure at step 0 ends the
                    // rollback without setting the remote side.
                    if (observer != null && observer.getStep() == 0) {
                        observer.setStep(observer.getStep() + 1);
                        if (!status) {
                            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Rollback cannot be done, because previous local SDP can not be set");
                            handler.onFail(new ErrorInfo(4013, "Previous local SDP can not be set"));
                            resetSdpState(WebRTCCall.this);
                            return;
                        }

                        // Setting the remote answer again after the local offer brings signaling
                        // back to stable.
                        observer.setRemoteSDP(WebRTCCall.this, new SessionDescription(SessionDescription.Type.ANSWER, remoteDescription.description), this);
                        return;
                    }

                    if (observer != null && observer.getStep() == 1) {
                        observer.setStep(observer.getStep() + 1);
                        if (!status) {
                            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Rollback cannot be done, because remote answer cannot be set");
                            handler.onFail(new ErrorInfo(4013, "Remote answer cannot be set"));
                        } else {
                            handler.onSuccess(WebRTCCall.this.getLocalSdp());
                        }

                        resetSdpState(WebRTCCall.this);
                    }

                }
            });
        } else {
            connection = this.peerConnection;
            if ((connection != null ? connection.signalingState() : null) == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                // The local SDP here is the description the connection already holds, set again as
                // an answer.
                final String localSdp = this.getLocalSdp();
                if (localSdp == null) {
                    handler.onFail(new ErrorInfo(4013, "Local answer cannot be set"));
                    return;
                }

                SDPObserver observer = new SDPObserver();
                observer.setLocalSDP(this, new SessionDescription(SessionDescription.Type.ANSWER, localSdp), new SDPObserver.CompletionHandler() {
                    @Override
                    public void onCompletion(SDPObserver observer, boolean status, String result) {
                        if (!status) {
                            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Rollback cannot be done, because local answer cannot be set");
                            handler.onFail(new ErrorInfo(4013, "Local answer cannot be set"));
                        } else {
                            handler.onSuccess(localSdp);
                        }

                        resetSdpState(WebRTCCall.this);
                    }
                });
            }
        }

    }

    /**
     * A new offer is made only when a remote description exists and a local offer is pending,
     * keeping the snapshot's hold flag if there is one; in any other state the pending step is
     * rolled back instead.
     */
    public final void renegotiate(boolean audioEnabled, boolean isVideoCall, ResultCallback handler) {
        if (this.getRemoteSessionDescription() != null) {
            PeerConnection connection = this.peerConnection;
            if ((connection != null ? connection.signalingState() : null) == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                CallState state = this.mediaState;
                this.createRenegotiationOffer(audioEnabled, isVideoCall, state != null ? state.isOnHold() : this.onHold, handler);
                return;
            }
        }

        this.rollbackSdp(handler);
    }

    /**
     * Inserts one tone through the audio sender's DTMF sender, using the configured timeout as the
     * tone duration and a 50 ms gap. Returns false when there is no connection or DTMF sender, or
     * when insertion is refused or fails.
     */
    public final boolean sendDtmfTone(char tone) {
        PeerConnection connection = this.peerConnection;
        if (connection == null) {
            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Tone " + tone + " can not be inserted since PeerConnection is null");
            return false;
        }

        RtpSender sender = this.audioSender;
        DtmfSender dtmfSender = sender != null ? sender.dtmf() : null;
        if (dtmfSender == null) {
            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Tone " + tone + " can not be inserted since DtmfSender is not created successfully");
            return false;
        }

        if (dtmfSender.canInsertDtmf()) {
            int duration = SdkConfig.getInstance().getTimeout();
            int interToneGap = 50;
            LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Tone " + tone + " will be inserted with " + duration + "ms and " + interToneGap + "ms tone gap");
            if (dtmfSender.insertDtmf(String.valueOf(tone), duration, interToneGap)) {
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Tone " + tone + " is successfully inserted");
                return true;
            }

            LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Tone " + tone + " can not be inserted");
            return false;
        }

        LogManager.log(LogLevel.ERROR, "WebRTC.WebRTCCall", "Tone " + tone + " can not be inserted. DTMFSender is not able to send");
        return false;
    }

    /**
     * Returns the track's setEnabled result, or false when there is no sender or track; either way
     * the state rebuild notifies the listener.
     */
    public final boolean setAudioEnabled(boolean audioEnabled) {
        RtpSender sender = this.audioSender;
        MediaStreamTrack track;
        boolean result = sender != null && (track = sender.track()) != null && track.setEnabled(audioEnabled);

        this.getCallState();
        return result;
    }

    /**
     * Mutes the platform audio record globally, and on the current record instance sets external
     * audio to the same value as the mute flag.
     */
    public final void setMicrophoneMute(boolean isMuted) {
        WebRtcAudioRecord.setMicrophoneMute(isMuted);
        WebRtcAudioRecord record = this.getAudioRecord();
        if (record != null) {
            record.setExternalAudioEnabled(isMuted);
        }

    }

    public final void setCallId(String id) {
        this.callId = id;
    }

    public final void setDtlsRole(SdpSetupRole setupRole) {
        this.dtlsRole = setupRole;
    }

    /**
     * Skipped once disposed or without a connection, in which case the observer gets no callback
     * from the connection.
     */
    public final void setLocalDescription(SDPObserver sdpObserver, SessionDescription description) {
        if (!this.disposed) {
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                connection.setLocalDescription(sdpObserver, description);
            }

        }
    }

    /**
     * Handles the answer to an offer that was not set locally. The resolved action decides the
     * path: NONE returns the current local SDP at once; otherwise the given offer is set locally
     * with its role forced to ACTPASS, and applyAnswer then sets the answer.
     */
    public final void processRemoteAnswer(final String remoteSDPStr, String localOfferSdp, final boolean isPrAnswer, final ResultCallback handler) {
        LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Answer came. Setting Remote Description! callId is " + this.callId);
        String previousRemoteSdp = this.remoteSdp;
        PeerConnection connection = this.peerConnection;
        String currentRemoteSdp = null;
        if (connection != null && connection.getRemoteDescription() != null) {
            SessionDescription description = connection.getRemoteDescription();
            currentRemoteSdp = description != null ? description.description : null;
        }

        connection = this.peerConnection;
        String currentLocalSdp = null;
        if (connection != null && connection.getLocalDescription() != null) {
            SessionDescription description = connection.getLocalDescription();
            currentLocalSdp = description != null ? description.description : null;
        }

        SdpAction action = SdpActionResolver.resolve(this, previousRemoteSdp, remoteSDPStr, currentRemoteSdp, currentLocalSdp);
        // Example: RESET becomes WA, so the answer goes through a RemoteMediaDropObserver instead
        // of rebuilding the connection.
        final SdpAction act = action == SdpAction.SDP_ACTION_RESET ? SdpAction.SDP_ACTION_WA : action;

        LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "Setting remote answer with action: " + act);
        if (act == SdpAction.SDP_ACTION_NONE) {
            handler.onSuccess(this.getLocalSdp());
        } else {
            String description = SdpUtilsKt.setSetupRole(localOfferSdp, SdpSetupRole.ACTPASS);
            final SessionDescription localOfferDescription = new SessionDescription(SessionDescription.Type.OFFER, description);
            new SDPObserver().setLocalSDP(this, localOfferDescription, new SDPObserver.CompletionHandler() {
                @Override
                public void onCompletion(SDPObserver observer, boolean status, String sdp) {
                    if (status && !WebRTCCall.this.disposed) {
                        applyAnswer(remoteSDPStr, isPrAnswer, act, handler);
                    } else {
                        handler.onFail(new ErrorInfo(4013, "Local Offer SDP can not be set."));
                    }

                }
            });
        }
    }

    /**
     * On the task executor and under the local view lock, releases the old view, removes the old
     * sink from the track and stores the new view. If a local track and renderer exist, it then
     * initialises the renderer with the shared EGL context and this call as listener, and adds it
     * as the track's sink. A null view returns from inside the try, so the lock is released but
     * mirroring and the state refresh are skipped.
     */
    public final void attachLocalView(final VideoRendererView localView) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Waiting to acquire localVideoView lock");
                localViewLock.lock();
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "localVideoView lock is acquired");
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Changing local video view");

                try {
                    VideoRendererView currentView = WebRTCCall.this.localView;
                    if (currentView != null) {
                        currentView.releaseView();
                    }

                    if (WebRTCCall.this.localSink != null && WebRTCCall.this.localVideoTrack != null) {
                        VideoTrack track = WebRTCCall.this.localVideoTrack;
                        if (track != null) {
                            track.removeSink(WebRTCCall.this.localSink);
                        }
                    }

                    WebRTCCall.this.localView = localView;
                    if (localView == null) {
                        LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Since null local view supplied renderer removed");
                        return;
                    }

                    if (WebRTCCall.this.localVideoTrack != null) {
                        VideoRendererView view = WebRTCCall.this.localView;
                        if ((view != null ? view.getRenderer() : null) != null) {
                            view = WebRTCCall.this.localView;
                            SMSurfaceViewRenderer renderer = view != null ? view.getRenderer() : null;
                            if (renderer != null) {
                                EglBase base = eglBase;
                                renderer.init(base != null ? base.getEglBaseContext() : null, WebRTCCall.this);
                            }

                            if (renderer != null) {
                                // The local renderer is placed in the media overlay layer only
                                // when videoOverlay is LOCAL.
                                renderer.setZOrderMediaOverlay(StreamOrigin.LOCAL == WebRTCCall.this.getVideoOverlay());
                            }

                            // The renderer becomes localSink so that the next attach or release
                            // can find and remove it.
                            WebRTCCall.this.localSink = renderer;
                            VideoTrack track = WebRTCCall.this.localVideoTrack;
                            if (track != null) {
                                track.addSink(WebRTCCall.this.localSink);
                            }
                        } else {
                            LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Local Video Rendering is not available");
                        }
                    } else {
                        LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Local Video Rendering is not available");
                    }
                } finally {
                    localViewLock.unlock();
                    LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "localVideoView lock is released");
                }

                VideoRendererView view = WebRTCCall.this.localView;
                if (view != null) {
                    // The stored view is read again after unlocking; facing 1, the front camera,
                    // is mirrored.
                    view.setMirror(WebRTCCall.this.getCameraFacing() == 1);
                }

                WebRTCCall.this.getCallState();
            }
        });
    }

    public final void setRemoteDescription(SDPObserver sdpObserver, SessionDescription description) {
        if (!this.disposed) {
            PeerConnection connection = this.peerConnection;
            if (connection != null) {
                connection.setRemoteDescription(sdpObserver, description);
            }

        }
    }

    public final void setRemoteVideoTrack(VideoTrack videoTrack) {
        this.remoteVideoTrack = videoTrack;
    }

    public final void setRemoteView(VideoRendererView remoteView) {
        this.remoteView = remoteView;
    }

    /**
     * Enables or disables sending on the existing local track without detaching it; returns false
     * when there is no local track.
     */
    public final boolean setVideoEnabled(boolean isSendingVideo) {
        MediaStreamTrack track = this.localVideoTrack;
        boolean result = track != null && track.setEnabled(isSendingVideo);

        this.getCallState();
        return result;
    }

    public final void addIceCandidates(ArrayList<HashMap<String, Object>> iceCandidates) {
        // Candidates for a disposed call are dropped.
        if (!this.disposed) {
            // Candidates are cached until both local and remote descriptions are known
            if (this.getLocalSdp() != null && this.remoteSdp != null) {
                LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "ICE Candidates received and adding to the call");
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Candidates: " + iceCandidates);

                for (HashMap<String, Object> candidateMap : iceCandidates) {
                    String sdp = String.valueOf(candidateMap.get("candidate"));
                    String sdpMid = String.valueOf(candidateMap.get("sdpMid"));
                    // sdpMLineIndex is parsed from its string form, so a missing or non-numeric
                    // value makes parseInt throw NumberFormatException.
                    int sdpMLineIndex = Integer.parseInt(String.valueOf(candidateMap.get("sdpMLineIndex")));
                    IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                    PeerConnection connection = this.peerConnection;
                    if (connection != null) {
                        connection.addIceCandidate(candidate);
                    }
                }
            } else {
                LogManager.log(LogLevel.INFO, "WebRTC.WebRTCCall", "ICE Candidates added to cache");
                this.cachedIceCandidates.addAll(iceCandidates);
            }

        }
    }

    /**
     * After a reset, the first call only clears the pending flag; later calls replace the
     * listener.
     */
    public final void setCallListener(CallEventListener listener) {
        if (this.listenerSwapPending) {
            this.listenerSwapPending = false;
        } else {
            this.callListener = listener;
        }

    }

    /**
     * Follows the same sequence as attachLocalView for the remote track, under the remote view
     * lock. The remote renderer is placed in the overlay layer only when videoOverlay is REMOTE
     * and is never mirrored.
     */
    public final void attachRemoteView(final VideoRendererView remoteView) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogManager.log(LogLevel.TRACE, "WebRTC.WebRTCCall", "Changing remote video view");
                remoteViewLock.lock();
                try {
                    VideoRendererView currentView = WebRTCCall.this.getRemoteView();
                    if (currentView != null) {
                        currentView.releaseView();
                    }

                    if (WebRTCCall.this.remoteSink != null && WebRTCCall.this.getRemoteVideoTrack() != null) {
                        VideoTrack track = WebRTCCall.this.getRemoteVideoTrack();
                        if (track != null) {
                            track.removeSink(WebRTCCall.this.remoteSink);
                        }
                    }

                    WebRTCCall.this.setRemoteView(remoteView);
                    if (remoteView == null) {
                        LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Since null remote view supplied renderer removed");
                        return;
                    }

                    if (WebRTCCall.this.getRemoteVideoTrack() != null) {
                        VideoRendererView view = WebRTCCall.this.getRemoteView();
                        if ((view != null ? view.getRenderer() : null) != null) {
                            view = WebRTCCall.this.getRemoteView();
                            SMSurfaceViewRenderer renderer = view != null ? view.getRenderer() : null;
                            if (renderer != null) {
                                EglBase base = eglBase;
                                renderer.init(base != null ? base.getEglBaseContext() : null, WebRTCCall.this);
                            }

                            if (renderer != null) {
                                renderer.setZOrderMediaOverlay(StreamOrigin.REMOTE == WebRTCCall.this.getVideoOverlay());
                            }

                            WebRTCCall.this.remoteSink = renderer;
                            VideoTrack track = WebRTCCall.this.getRemoteVideoTrack();
                            if (track != null) {
                                track.addSink(WebRTCCall.this.remoteSink);
                            }
                        } else {
                            LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Remote Video Rendering is not available");
                        }
                    } else {
                        LogManager.log(LogLevel.WARNING, "WebRTC.WebRTCCall", "Remote Video Rendering is not available");
                    }
                } finally {
                    remoteViewLock.unlock();
                }

                if (remoteView != null) {
                    remoteView.setMirror(false);
                }

                WebRTCCall.this.getCallState();
            }
        });
    }

    /**
     * Returns 0 on success and 1 when the call is disposed or track creation throws. The audio
     * transceiver is always treated as sending (SEND_RECV unless on hold), while video follows
     * isSendingVideo. The local view is attached again whenever a video transceiver exists, so a
     * new track gets its renderer.
     */
    public final int updateStreams(boolean audioEnabled, boolean isSendingVideo, boolean isOnHold) {
        // A call disposed while its remote offer was being set has no connection for new tracks.
        if (this.disposed) {
            return 1;
        }
        try {
            this.updateTracks(audioEnabled, isSendingVideo);
        } catch (CodedException e) {
            return 1;
        }

        RtpTransceiver audioTransceiver = this.findTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
        if (audioTransceiver != null) {
            this.configureTransceiver(audioTransceiver, true, isOnHold);
        }

        RtpTransceiver videoTransceiver = this.findTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        if (videoTransceiver != null) {
            this.configureTransceiver(videoTransceiver, isSendingVideo, isOnHold);
            // The attach runs on the executor, so the renderer may be attached after this method
            // has returned.
            this.attachLocalView(this.localView);
        }

        this.getCallState();
        return 0;
    }

    public final void createRenegotiationOffer(boolean audioEnabled, boolean isVideoEnabled, boolean isOnHold, ResultCallback handler) {
        this.sendOffer(audioEnabled, isVideoEnabled, isOnHold, true, handler);
    }

    /**
     * Video is offered only when it is not muted and is enabled; for example, videoMuted true with
     * isVideoEnabled true offers no video. The mute flag is stored first because sendOffer builds
     * its constraints from it.
     */
    public final void createVideoOffer(boolean videoMuted, boolean audioEnabled, boolean isVideoEnabled, boolean isOnHold, ResultCallback handler) {
        this.videoMuted = videoMuted;
        this.sendOffer(audioEnabled, !videoMuted && isVideoEnabled, isOnHold, true, handler);
    }
}
