/*
 * Wraps a caller's camera-switch handler so that the call's stored camera facing, capture format
 * and local mirroring follow each switch before the caller hears the result. On success it records
 * the new facing (1 for front, 0 for back), checks the call's resolution, reapplies the capture
 * format at that size and the configured frame rate, mirrors the local view for facing 1, then
 * forwards the result. On failure it restores the facing and resolution that were in effect before
 * the switch and reports an error instead.
 */
package com.ixroto.mobile.core.webrtc;

import android.hardware.Camera;

import org.webrtc.CameraVideoCapturer;

import sdk.call.SdkConfig;

import app.video.VideoRendererView;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    final WebRTCCall call;
    final CameraVideoCapturer videoCapturer;
    final CameraVideoCapturer.CameraSwitchHandler handler;
    /**
     * Facing and resolution from before the switch, used to put the call's state back when the
     * switch is undone or fails.
     */
    final int lastPosition;
    final Camera.Size lastResolution;

    CameraSwitchCallback(WebRTCCall call, CameraVideoCapturer videoCapturer, CameraVideoCapturer.CameraSwitchHandler handler, int lastPosition, Camera.Size lastResolution) {
        this.call = call;
        this.videoCapturer = videoCapturer;
        this.handler = handler;
        this.lastPosition = lastPosition;
        this.lastResolution = lastResolution;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        // The facing is stored first, so the getCameraFacing read used for mirroring below already
        // sees the new camera.
        WebRTCCall.setCameraFacing(this.call, isFrontCamera ? 1 : 0);
        if (this.call.getResolution() != null) {
            if (!WebRTCCall.checkResolutionSupported(this.call, this.call.getResolution())) {
                // The camera is switched back with no handler, and its facing restored, before the
                // error is reported.
                this.videoCapturer.switchCamera(null);
                WebRTCCall.setCameraFacing(this.call, this.lastPosition);
                Camera.Size size = this.call.getResolution();
                Integer width = size != null ? Integer.valueOf(size.width) : null;
                size = this.call.getResolution();
                Integer height = size != null ? Integer.valueOf(size.height) : null;
                this.handler.onCameraSwitchError("Switch-Camera resolution not supported: " + width + "x" + height);
                return;
            }
        }

        Camera.Size size = this.call.getResolution();
        // With no resolution set, the capture format falls back to 1280x720 at the configured
        // frame rate.
        int width = size != null ? size.width : 1280;
        size = this.call.getResolution();
        int height = size != null ? size.height : 720;

        this.videoCapturer.changeCaptureFormat(width, height, SdkConfig.getInstance().getFrameRate());
        if (WebRTCCall.getLocalView(this.call) != null) {
            VideoRendererView view = WebRTCCall.getLocalView(this.call);
            if (view != null) {
                // Only facing 1, the front camera, is mirrored.
                view.setMirror(this.call.getCameraFacing() == 1);
            }
        }

        this.handler.onCameraSwitchDone(isFrontCamera);
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        WebRTCCall.setCameraFacing(this.call, this.lastPosition);
        WebRTCCall.setResolution(this.call, this.lastResolution);
        // The facing is restored before the message is built, so the message reports the
        // pre-switch facing, for example 0 when a switch away from the back camera failed.
        this.handler.onCameraSwitchError("Camera could not switched to " + this.call.getCameraFacing());
    }
}
