/*
 * Prepares an audio-only answer to an incoming remote offer before the app accepts the call, so
 * WebRTC work can start early. execute checks that the remote SDP is present and non-empty and
 * that the microphone permission is granted. It then initializes WebRTC with video off, hands the
 * offer to handleRemoteOffer and stores the resulting local SDP. sendRequest contacts no server,
 * and the onComplete and onError overrides only log, changing no call state and notifying no
 * listener.
 */
package app.call.operation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.ResultCallback;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.call.AbstractCall;

import app.config.ClientInfo;

public final class IncomingCallPreAcceptOperation extends IncomingCallAcceptOperation {

    public IncomingCallPreAcceptOperation(AbstractCall call, String remoteSDP) {
        // allowVideo is fixed to false for the pre-accept path.
        super(call, remoteSDP, false);
        setName("Incoming Call Pre-Accept Remote Offer Operation");
        setKind("ICallPreAcceptOperation");
        setTag("ICallPreAcceptOperation");
    }

    @Override
    public void onError(ErrorInfo error) {
        LogManager.log(LogLevel.ERROR, getTag(), "Incoming call pre-accept operation failed, "
                + "legacy call accept operation can be use after app accepts the call."
                + " Reason: " + (error != null ? error.getMessage() : null));
    }

    @Override
    public void onComplete() {
        LogManager.log(LogLevel.INFO, getTag(), "Incoming call pre-accept operation succeed.");
    }

    @Override
    public void execute(OperationCallback operationInterface) {
        LogManager.log(LogLevel.INFO, getTag(), "ICallPreAcceptOperation outgoing offer creating for WebRTC");
        // Both a null and an empty remote SDP fall through to the 4008 failure at the end; for
        // example, "" sets isEmpty to true, skips the media work and fails with 4008.
        if (getRemoteSdp() != null) {
            CharSequence remoteSdp = getRemoteSdp();
            boolean isEmpty = false;
            if (remoteSdp != null) {
                if ((remoteSdp.length() == 0)) {
                    isEmpty = true;
                }
                if (!isEmpty) {
                    // On API 23 and above, the microphone permission is checked before any media
                    // work. Without it the operation fails with -1 and initializeCall is never
                    // called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ClientInfo.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        operationInterface.onFail(new ErrorInfo(-1, "Microphone and Camera is not accessible. Permissions required."));
                        return;
                    }
                    // The first argument is fixed to false, where the accept operation passes
                    // allowVideo; only the muted flag follows whether the remote offer offers
                    // video.
                    boolean localVideoMuted = !getOffersVideo();
                    getCall().getWebRTCCall().initializeCall(false, localVideoMuted, getCall().getLocalMedia(), getCall().getRemoteMedia());
                    // Audio is requested and video is not, whatever the remote offer contains.
                    getCall().getWebRTCCall().handleRemoteOffer(String.valueOf(getRemoteSdp()), true, false, new ResultCallback() {
                        @Override
                        public void onFail(ErrorInfo error) {
                            LogManager.log(LogLevel.ERROR, getTag(), "Creating and Setting ICallPreAcceptOperation Outgoing Offer failed");
                            operationInterface.onFail(error);
                        }

                        @Override
                        public void onSuccess(String sdp) {
                            LogManager.log(LogLevel.INFO, getTag(), "Creating and Setting ICallPreAcceptOperation Outgoing Offer finished successfully");
                            setLocalSdp(sdp);
                            operationInterface.onComplete();
                        }
                    });
                    // Returns once the asynchronous request is handed off, so the 4008 failure
                    // below is not reported as well.
                    return;
                }
            }
        }
        operationInterface.onFail(new ErrorInfo(4008, "RemoteSDP is null, SlowStart not supported for enhanced TrickleICE"));
    }

    @Override
    public void sendRequest(OperationCallback operationInterface) {
        // Completes at once because the pre-accept step sends nothing to the server.
        operationInterface.onComplete();
    }
}
