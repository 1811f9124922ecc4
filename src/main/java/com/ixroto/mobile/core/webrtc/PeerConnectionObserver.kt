/*
 * Observes a WebRTC peer connection: every callback logs its event, most through the shared
 * Dispatcher, and a few pass state on to the WebRTCCall in webRtcCall and its callListener. It
 * also reports one ICE result per startCompletionTimer call. That result is whichever comes first:
 * gathering completing (iceNormal), a relay candidate being found (iceOneRelay), or no TURN server
 * or the relay wait running out (iceNoRelay). startCompletionTimer must be called to store the
 * completion. The Handler then runs evaluateRelayCandidates at half of iceTimeout and, if relay is
 * still missing, onRelayTimeout after the other half, with relayPending letting onIceCandidate
 * join only during that second wait.
 */
package com.ixroto.mobile.core.webrtc

import android.os.Handler

import com.ixroto.mobile.api.utilities.LogManager

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

import sdk.call.LogLevel
import sdk.call.SdkConfig

import sdp.Dispatcher
import sdp.hasRelayOnly

open class PeerConnectionObserver : PeerConnection.Observer {

    protected var tag: String = "WebRTC.PCObserver"
    /**
     * Set by startCompletionTimer and cleared by completeIceTimeout; null means no result is owed,
     * so later reports do nothing.
     */
    private var completion: CompletionHandler? = null
    protected var dispatcher: Dispatcher = Dispatcher.getInstance()
    /**
     * Only ever holds null, CONNECTED or DISCONNECTED, since other states leave it unchanged; it
     * makes each entry into those two states report once.
     */
    private var iceConnectionState: PeerConnection.IceConnectionState? = null
    var iceGatheringState: PeerConnection.IceGatheringState =
        PeerConnection.IceGatheringState.NEW
        private set
    /**
     * Cleared when ICE reaches CLOSED; every use is null-safe, so callbacks after that only log.
     */
    var webRtcCall: WebRTCCall? = null
    /**
     * True only while evaluateRelayCandidates waits its second half for a relay candidate;
     * completeIceTimeout clears it.
     */
    private var relayPending: Boolean = false
    /**
     * The no-argument constructor binds it to the Looper of the thread that builds this observer,
     * so that thread needs a Looper; both timers share it, so one removeCallbacksAndMessages
     * cancels both.
     */
    private val handler = Handler()

    /**
     * Stores the completion and, when a timeout is configured, checks the gathered
     * relay candidates after half of it.
     */
    open fun startCompletionTimer(completion: CompletionHandler) {
        this.completion = completion
        // iceTimeout is in seconds: the relay check runs after half of it, e.g.
        // 10 gives 5000 ms. At zero or below no timer runs, and the completion fires only when
        // gathering completes.
        if (SdkConfig.getInstance().iceTimeout > 0) {
            handler.postDelayed(
                { evaluateRelayCandidates() },
                (SdkConfig.getInstance().iceTimeout * 1000 / 2).toLong()
            )
        }
    }

    override fun onAddStream(stream: MediaStream) {
        dispatcher.dispatch {
            LogManager.log(
                LogLevel.INFO,
                tag,
                "Adding Remote Stream a:${stream.audioTracks.size} v:${stream.videoTracks.size} VideoView : ${webRtcCall?.remoteView}"
            )
            if (stream.audioTracks.isEmpty()) {
                LogManager.log(
                    LogLevel.TRACE,
                    tag,
                    "Empty stream is received, not adding observer"
                )
            }
        }
    }

    override fun onDataChannel(dc: DataChannel) {
        dispatcher.dispatch {
            LogManager.log(
                LogLevel.WARNING,
                tag,
                "Program doesn't use data channels, but got: ${dc.label()} anyway!"
            )
        }
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>) {
        dispatcher.dispatch {
            iceCandidates.forEach { iceCandidate ->
                LogManager.log(LogLevel.INFO, tag, "Ice candiate removed")
                LogManager.log(LogLevel.TRACE, tag, "Ice candiate: $iceCandidate")
            }
        }
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        // Taken before dispatching so the reported time is that of the callback, not of when the
        // block runs.
        val timestamp = System.currentTimeMillis()
        dispatcher.dispatch {
            LogManager.log(LogLevel.INFO, tag, "Ice Connection State Changed to $newState")

            // Example: CONNECTED, then CHECKING, then CONNECTED again reports iceConnected only
            // the first time, because CHECKING leaves the stored state at CONNECTED.
            if (newState == IceConnectionState.CONNECTED && iceConnectionState != IceConnectionState.CONNECTED) {
                iceConnectionState = IceConnectionState.CONNECTED
                webRtcCall?.callListener?.onSessionUpdate("iceState", "iceConnected", timestamp)
            } else if (newState == IceConnectionState.DISCONNECTED && iceConnectionState != IceConnectionState.DISCONNECTED) {
                iceConnectionState = IceConnectionState.DISCONNECTED
                webRtcCall?.callListener?.onSessionUpdate("iceState", "iceDisconnected", timestamp)
            }

            // The ordinal indexes CallEventListener.IceConnectionState.values(), so that enum must
            // list its states in the same order as PeerConnection.IceConnectionState.
            val stateIndex = newState.ordinal
            webRtcCall?.callListener?.onIceConnectionStateChange(
                CallEventListener.IceConnectionState.values()[stateIndex]
            )

            // Detaching the listener and the call here turns every later callback into logging
            // only.
            if (newState == PeerConnection.IceConnectionState.CLOSED) {
                webRtcCall?.callListener = null
                webRtcCall = null
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        dispatcher.dispatch {
            LogManager.log(LogLevel.INFO, tag, "Ice Connection Receiving is Changed to $receiving")
        }
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        // Written outside the dispatch so readers see the new state as soon as the callback
        // returns; the private setter leaves this callback as its only writer.
        iceGatheringState = newState

        val timestamp = System.currentTimeMillis()
        dispatcher.dispatch {
            LogManager.log(LogLevel.INFO, tag, "Ice Gathering State Changed to $newState")

            // Completion reports iceNormal unless a result already came, in which case completion
            // is null and nothing more happens; without a call object nothing is reported and the
            // timers decide.
            if (newState == IceGatheringState.COMPLETE) {
                webRtcCall?.let {
                    LogManager.log(LogLevel.INFO, tag, "Ice Gathering completed")

                    reportIceState("iceNormal", timestamp)
                } ?: run {
                    LogManager.log(
                        LogLevel.ERROR,
                        tag,
                        "onIceGatheringChange WebRTCCall Object is null"
                    )
                }
            }
        }
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        val track: MediaStreamTrack? = receiver.track()

        LogManager.log(
            LogLevel.INFO,
            tag,
            "onAddTrack called, mediaStreams.length = ${mediaStreams.size}"
        )
        LogManager.log(LogLevel.INFO, tag, "receiver: ${receiver.id()}")
        LogManager.log(
            LogLevel.INFO, tag,
            "receiver.track: ${track?.id()} / ${track?.kind()} / ${track?.enabled()} / ${track?.state()} / "
        )

        // Runs on the caller's thread, not through the dispatcher; only a video track with at
        // least one stream reaches the call, the cast relies on the kind check, and only the first
        // stream gets the observer.
        if ("video" == track?.kind() && mediaStreams.isNotEmpty()) {
            webRtcCall?.setRemoteVideoTrack(track as VideoTrack)
            mediaStreams[0].addMediaStreamObserver(
                webRtcCall?.let {
                    MediaStreamObserver(it)
                }
            )

        }
    }

    override fun onRemoveStream(stream: MediaStream) {
        dispatcher.dispatch { LogManager.log(LogLevel.INFO, tag, "Remote peer removed its media stream") }
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {

        LogManager.log(
            LogLevel.TRACE, tag, "Local Candidate was changed with:\n" +
                    "${event.local.sdp}" +
                    "Remote Candidate was changed with:\n" +
                    "${event.remote.sdp}" +
                    "Candidate change reason is \"${event.reason}\"\n" +
                    "Last Data Received ms: ${event.lastDataReceivedMs}"
        )
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        dispatcher.dispatch {
            LogManager.log(LogLevel.INFO, tag, "Signaling State Changed to $newState")
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        val timestamp = System.currentTimeMillis()

        dispatcher.dispatch {
            LogManager.log(LogLevel.INFO, tag, "ICE Candidate obtained")
            LogManager.log(LogLevel.TRACE, tag, "Candidate: $candidate")

            if (relayPending) {
                // Builds a trial SDP by inserting the candidate line right after its a=mid line,
                // e.g. "a=mid:0" CRLF becomes "a=mid:0" CRLF, candidate, CRLF; the result is not
                // stored, so each candidate is tested against the stored description plus itself.
                val updatedSdp = webRtcCall?.localSessionDescription?.description?.replace(
                    "a=mid:${candidate.sdpMid}" + '\r'.toString() + '\n'.toString(),
                    "a=mid:${candidate.sdpMid}" + '\r'.toString() + '\n'.toString()
                            + candidate.sdp + '\r'.toString() + '\n'.toString(),
                    false
                )
                // A hit reports iceOneRelay, and completeIceTimeout then clears relayPending and
                // cancels onRelayTimeout.
                if (hasRelayOnly(updatedSdp)) {
                    reportIceState("iceOneRelay", timestamp)
                }
            }
        }
    }

    override fun onRenegotiationNeeded() {
        dispatcher.dispatch {
            LogManager.log(LogLevel.WARNING, tag, "Renogatiation is needed")
        }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        val track: MediaStreamTrack? = transceiver.receiver.track()

        LogManager.log(
            LogLevel.INFO, tag,
            "Remote peer added track: ${track?.id()} / ${track?.kind()} / ${track?.enabled()} / ${track?.state()} / "
        )
    }

    /**
     * Every ICE result passes through here, so completeIceTimeout always runs as a dispatched
     * block rather than inline in a timer or callback.
     */
    private fun reportIceState(result: String, timestamp: Long) {
        dispatcher.dispatch {
            completeIceTimeout(
                result, timestamp
            )
        }
    }

    private fun completeIceTimeout(result: String, timestamp: Long) {

        relayPending = false
        // Cancels whichever of evaluateRelayCandidates or onRelayTimeout is still queued, so an
        // earlier result stops both timers.
        handler.removeCallbacksAndMessages(null)
        val pendingCompletion = completion
        // The completion is nulled after use, so onComplete and the iceTimeout update happen at
        // most once per startCompletionTimer.
        if (pendingCompletion != null) {
            webRtcCall?.callListener?.onSessionUpdate("iceTimeout", result, timestamp)
            pendingCompletion.onComplete()
            completion = null
        }
    }

    private fun evaluateRelayCandidates() {
        SdkConfig.getInstance().apply {
            // Only turn: and turns: URLs count; with only stun: servers, iceNoRelay is reported as
            // soon as the first half of iceTimeout ends.
            val turnServers = iceServers.servers.any { server ->
                server.url.startsWith("turn:") || server.url.startsWith("turns:")
            }

            if (!turnServers) {
                reportIceState("iceNoRelay", System.currentTimeMillis())
            } else {
                // Verify relay candidate was gathered
                val localSession = webRtcCall?.localSessionDescription?.description
                // Checks the local description gathered so far; if hasRelayOnly accepts it,
                // iceOneRelay is reported now, otherwise later candidates get the second half to
                // qualify.
                if (!hasRelayOnly(localSession)) {
                    relayPending = true
                    // Waits the second half, so with 10 the no-relay report comes 10 s after
                    // startCompletionTimer unless a relay candidate arrives first.
                    handler.postDelayed(
                        { onRelayTimeout() },
                        (SdkConfig.getInstance().iceTimeout * 1000 / 2).toLong()
                    )
                } else {
                    reportIceState("iceOneRelay", System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * Reached only if nothing was reported during the second half, because completeIceTimeout
     * removes this callback otherwise.
     */
    private fun onRelayTimeout() {
        reportIceState("iceNoRelay", System.currentTimeMillis())
    }
}
