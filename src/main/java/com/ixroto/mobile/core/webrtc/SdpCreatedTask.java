/*
 * Runs on the observer's dispatcher after WebRTC creates an offer or answer, rewriting the SDP
 * through a fixed chain of steps, each reading and storing the observer's SDP string. Offers get
 * codec preferences, other types get the DTLS setup role, and a call on hold gets downgraded
 * directions. The result is either handed back unset or set as local description, with
 * SdpFinalizingHandler completing it.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

import org.webrtc.SessionDescription;

import app.sdp.SdpCodecFilter;
import app.sdp.SdpParser;

import sdk.call.LogLevel;
import sdk.call.SdkConfig;

import sdp.SdpUtilsKt;

public final class SdpCreatedTask implements Runnable {
    final SessionDescription origSdp;
    private SessionDescription sessionDescription;
    final SDPObserver observer;

    SdpCreatedTask(SessionDescription origSdp, SDPObserver sdpObserver) {
        this.origSdp = origSdp;
        observer = sdpObserver;
        // Starts as the created description and is replaced by the rewritten one before setting,
        // while origSdp keeps the unmodified text for the first log line.
        sessionDescription = origSdp;
    }

    @Override
    public void run() {
        LogManager.log(LogLevel.INFO, observer.getTAG(), "SDP Created Successfully original: " + origSdp.description);
        observer.setSdpString(this.sessionDescription.description);

        observer.setSdpString(SdpUtilsKt.replaceCryptoSuite(observer.getSdpString()));

        observer.setSdpString(SdpUtilsKt.replaceUnspecifiedAddress(observer.getSdpString()));

        observer.setSdpString(SdpUtilsKt.logSdp(observer.getSdpString()));

        observer.setSdpString(SdpUtilsKt.synchronizeSetupRole(observer.getSdpString()));

        //set preferred codecs
        if (SessionDescription.Type.OFFER.equals(this.sessionDescription.type)) {
            observer.setSdpString(new SdpCodecFilter().setPreferredCodecs(observer.getSdpString(), observer.webRTCCall != null ? observer.webRTCCall.getLocalSdp() : null));
            observer.setSdpString(SdpUtilsKt.replaceCodecsInSdp(observer.getSdpString(), SdkConfig.getInstance().getCodecs()));
        }

        if (SessionDescription.Type.OFFER != this.sessionDescription.type) {
            // A stored role other than ACTPASS is written into the SDP; a missing or ACTPASS role
            // is instead read back from the SDP and stored on the call.
            if ((observer.webRTCCall != null ? observer.webRTCCall.getDtlsRole() : null) != null && SdpSetupRole.ACTPASS != (observer.webRTCCall != null ? observer.webRTCCall.getDtlsRole() : null)) {
                // Apply the known DTLS role to the local SDP
                observer.setSdpString(SdpUtilsKt.setSetupRole(observer.getSdpString(), observer.webRTCCall != null ? observer.webRTCCall.getDtlsRole() : null));
            } else {
                // Otherwise infer the DTLS role from the local SDP
                if (observer.webRTCCall != null) {
                    observer.webRTCCall.setDtlsRole(SdpUtilsKt.getNegotiatedSetupRole(observer.getSdpString(), true));
                }
                LogManager.log(LogLevel.TRACE, observer.getTAG(), "DTLS role is inferred from Local SDP. Role : " + (observer.webRTCCall != null ? observer.webRTCCall.getDtlsRole() : null));
            }
        }

        observer.setSdpString(SdpUtilsKt.incrementVideoSsrc(observer.getSdpString()));

        observer.setSdpString(SdpUtilsKt.replaceVideoStreamIds(observer.getSdpString()));

        if (observer.webRTCCall != null && observer.webRTCCall.isOnHold()) {
            // While on hold, downgrade the local media directions
            String sdp = observer.getSdpString();
            if (sdp != null) {
                // Kotlin Regex.replace changes every match in the whole text, so for example
                // a=sendrecv becomes a=sendonly and a=recvonly becomes a=inactive.
                sdp = new kotlin.text.Regex("recvonly").replace(sdp, "inactive");
                if (sdp != null) {
                    sdp = new kotlin.text.Regex("sendrecv").replace(sdp, "sendonly");
                }
            } else {
                sdp = null;
            }
            observer.setSdpString(sdp);
        }
        // Compares media section counts of the call's current local SDP and the new one; for
        // example two against three sections counts as a change.
        boolean sdpChange = SdpParser.countMedia(observer.webRTCCall != null ? observer.webRTCCall.getLocalSdp() : null) != SdpParser.countMedia(observer.getSdpString());

        if (observer.webRTCCall != null) {
            observer.webRTCCall.finishSdpNegotiation();
        }
        observer.setSdpString(SdpUtilsKt.passThrough(observer.getSdpString(),null));

        sessionDescription = new SessionDescription(sessionDescription.type, observer.getSdpString());
        // Only with an unchanged count and automatic setting turned off is the SDP handed back
        // unset, leaving the caller to set it.
        if (!sdpChange && !observer.setLocalOfferAutomatically) {
            if (observer.completionInterface != null) {
                observer.completionInterface.onCompletion(observer, true, observer.getSdpString());
            }
        } else {
            // The handler argument reads completionInterface before setLocalSDP overwrites that
            // field with the new SdpFinalizingHandler.
            observer.setLocalSDP(observer.webRTCCall, sessionDescription, new SdpFinalizingHandler(observer, observer.completionInterface));
        }
        LogManager.log(LogLevel.INFO, observer.getTAG(), "SDP Created Successfully Modified");
        LogManager.log(LogLevel.TRACE, observer.getTAG(), "SDP: " + observer.getSdpString());

    }
}
