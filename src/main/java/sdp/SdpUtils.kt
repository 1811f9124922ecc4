package sdp

import com.ixroto.mobile.api.utilities.LogManager
import com.ixroto.mobile.core.webrtc.SdpSetupRole
import notification.NetworkWatcher
import org.webrtc.MediaConstraints
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import sdk.call.Codec
import sdk.call.LogLevel

// SDP text helpers of the WebRTC layer. SDP lines end with CRLF; each helper keeps that.

private const val CRLF = "\r\n"

private fun String.mapLines(transform: (String) -> String?): String =
    split(CRLF).mapNotNull(transform).joinToString(CRLF)

/** Media sections ("m=" to the next "m="), the session part first. */
private fun String.sections(): List<String> = split(Regex("(?=\r\nm=)"))

fun createOfferConstraints(hold: Boolean, video: Boolean, videoMuted: Boolean): MediaConstraints {
    val constraints = MediaConstraints()
    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", (video && !videoMuted).toString()))
    return constraints
}

fun createPeerConnectionConstraints(): MediaConstraints {
    val constraints = MediaConstraints()
    constraints.optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
    return constraints
}

fun removeCryptoLines(sdp: String?): String? = sdp?.mapLines { if (it.startsWith("a=crypto:")) null else it }

/** Sets every a=setup line to the role; a null role leaves the SDP unchanged. */
fun setSetupRole(sdp: String?, role: SdpSetupRole?): String? =
    if (sdp == null || role == null) sdp else sdp.mapLines { if (it.startsWith("a=setup:")) "a=setup:$role" else it }

private fun setupRoleOf(sdp: String?): SdpSetupRole? =
    sdp?.split(CRLF)?.firstOrNull { it.startsWith("a=setup:") }
        ?.let { line -> SdpSetupRole.values().firstOrNull { it.toString() == line.removePrefix("a=setup:").trim() } }

/**
 * The DTLS role this side takes. For our own SDP it is the role written there; for the far end's
 * SDP it is the complement of its role (an actpass far end lets us be active).
 */
fun getNegotiatedSetupRole(sdp: String?, isLocal: Boolean): SdpSetupRole? {
    val role = setupRoleOf(sdp) ?: return null
    if (isLocal) return role
    return when (role) {
        SdpSetupRole.ACTPASS, SdpSetupRole.PASSIVE -> SdpSetupRole.ACTIVE
        SdpSetupRole.ACTIVE -> SdpSetupRole.PASSIVE
        SdpSetupRole.HOLDCONN -> SdpSetupRole.HOLDCONN
    }
}

/** True when the far end claims the role we hold, a conflict to resolve. */
fun hasSetupRole(sdp: String?, role: SdpSetupRole?): Boolean = role != null && setupRoleOf(sdp) == role

/** Gives every media section the setup role of the first one. */
fun synchronizeSetupRole(sdp: String?): String? = setSetupRole(sdp, setupRoleOf(sdp))

/** The project names no crypto suite to put in place, so the SDP is returned unchanged. */
fun replaceCryptoSuite(sdp: String?): String? = sdp

/** Puts the local address in place of an unspecified connection address. */
fun replaceUnspecifiedAddress(sdp: String?): String? =
    sdp?.replace("c=IN IP4 0.0.0.0", "c=IN IP4 " + NetworkWatcher.AddressLookup.getLocalIp())

fun logSdp(sdp: String?): String? {
    LogManager.log(LogLevel.TRACE, "SdpUtils", "SDP: $sdp")
    return sdp
}

/** The H.264 profile-level-id (constrained baseline, level 3.1) this side uses. */
private const val PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC = "42e01f"

private fun h264PayloadTypes(sdp: String): List<String> =
    Regex("a=rtpmap:(\\d+) H264/").findAll(sdp).map { it.groupValues[1] }.toList()

/** Every H.264 profile-level-id becomes PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC. */
fun limitProfileLevelId(sdp: String?): String? = sdp?.let { s ->
    val types = h264PayloadTypes(s)
    s.mapLines { line ->
        if (types.any { line.startsWith("a=fmtp:$it ") }) {
            line.replace(Regex("profile-level-id=[0-9A-Fa-f]+"), "profile-level-id=$PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC")
        } else line
    }
}

/** An H.264 payload type with no a=fmtp line gets one with PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC. */
fun ensureH264Fmtp(sdp: String?): String? = sdp?.let { s ->
    val missing = h264PayloadTypes(s).filter { !s.contains("a=fmtp:$it ") }
    s.mapLines { line ->
        missing.firstOrNull { line.startsWith("a=rtpmap:$it ") }
            ?.let { line + CRLF + "a=fmtp:$it profile-level-id=$PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC" } ?: line
    }
}

/** Drops the a=rtcp-fb lines. */
fun removeRtcpFeedback(sdp: String?): String? = sdp?.mapLines { if (it.startsWith("a=rtcp-fb:")) null else it }

/** The project fixes no step for the video SSRC, so the SDP is returned unchanged. */
fun incrementVideoSsrc(sdp: String?): String? = sdp

/** The project names no video stream ids, so the SDP is returned unchanged. */
fun replaceVideoStreamIds(sdp: String?): String? = sdp

/** The video section stops sending: sendrecv becomes recvonly. */
fun disableVideoSending(sdp: String?): String? =
    sdp?.sections()?.joinToString("") { if (it.startsWith("\r\nm=video")) it.replace("a=sendrecv", "a=recvonly") else it }

fun isNotBaselineProfile(sdp: String?): Boolean = sdp != null && sdp.contains("profile-level-id=") && !sdp.contains("profile-level-id=42")

fun passThrough(sdp: String?, ignored: Any?): String? = sdp

/** Renumbers the codecs named in the list to their payload types; an empty list leaves the SDP. */
fun replaceCodecsInSdp(sdp: String?, codecs: List<Codec>?): String? {
    if (sdp == null || codecs.isNullOrEmpty()) return sdp
    var result: String = sdp
    for (codec in codecs) {
        val match = Regex("a=rtpmap:(\\d+) " + Regex.escape(codec.name) + "/").find(result) ?: continue
        val old = match.groupValues[1]
        if (old == codec.payloadType) continue
        result = result.mapLines { line ->
            when {
                line.startsWith("m=audio") || line.startsWith("m=video") ->
                    line.split(" ").mapIndexed { i, part -> if (i >= 3 && part == old) codec.payloadType else part }.joinToString(" ")
                line.startsWith("a=rtpmap:$old ") || line.startsWith("a=fmtp:$old ") || line.startsWith("a=rtcp-fb:$old ") ->
                    line.replaceFirst(":$old ", ":" + codec.payloadType + " ")
                else -> line
            }
        }
    }
    return result
}

fun hasRelayOnly(sdp: String?): Boolean =
    sdp != null && sdp.contains("typ relay") && !sdp.contains("typ host") && !sdp.contains("typ srflx")

fun createAudioDeviceModule(): AudioDeviceModule =
    JavaAudioDeviceModule.builder(app.config.ClientInfo.context).createAudioDeviceModule()

fun getRotation(orientation: Int): Int = ((orientation + 45) / 90 * 90) % 360

fun isValidUri(uri: String?): Boolean =
    uri != null && (uri.startsWith("stun:") || uri.startsWith("turn:") || uri.startsWith("turns:"))
