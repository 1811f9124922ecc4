/*
 * Owns the process-wide WebRTC setup for calls. getOrCreate builds the single instance and runs
 * the one-time global initialization. On first use, createCall builds the PeerConnectionFactory
 * together with the EGL context, codec factories and audio input, then returns a WebRTCCall linked
 * both ways to its connection observer. Audio and video tracks come from the same factory: the
 * video path opens a camera, starts capture and enables the orientation listener, and
 * stopVideoSources undoes that. Factory-backed methods return null until the factory exists, and
 * dispose drops the factory and EGL context so the next createCall rebuilds them.
 */
package com.ixroto.mobile.core.webrtc

import android.content.Context
import android.hardware.Camera
import android.view.OrientationEventListener
import app.errors.CodedException
import com.ixroto.mobile.api.utilities.LogManager
import app.config.ClientInfo
import executor.TaskExecutor
import org.webrtc.*
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.audio.WebRtcAudioRecord
import sdk.call.IceMode
import sdk.call.LogLevel
import sdk.call.SdkConfig
import sdp.createAudioDeviceModule
import sdp.createPeerConnectionConstraints
import sdp.getRotation
import sdp.isValidUri

/**
 * Singleton. WebRTC call manager provides configuration parameters, peer connection, audio track, and video track used for WebRTC call.
 * WebRTC call manager creates and manages peer connection wrap object
 */
internal class WebRtcCallManager private constructor() {
    /**
     * Taken from the JavaAudioDeviceModule when the factory is built; null before that.
     */
    private var audioInput: WebRtcAudioRecord? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var orientationListener: OrientationEventListener? = null
    private val codecNameKey: String = "codec-name"
    private val videoCodecsKey: String = "videocodecs"
    /**
     * Facing of the camera last opened. It starts from the configured priority and is compared
     * with the requested camera to decide whether a live video source can be reused.
     */
    private var cameraFacing = SdkConfig.getInstance().priority
    /**
     * The codec factories are kept in fields so that the factory build posted to the worker thread
     * can read what initPeerConnectionFactory chose.
     */
    private var videoEncoderFactory: VideoEncoderFactory? = null
    private var videoDecoderFactory: VideoDecoderFactory? = null

    /**
     * The listener is only created here; it reports orientation only between enable in
     * createVideoSource and disable in stopVideoSources.
     */
    private fun initOrientationListener() {
        LogManager.log(LogLevel.TRACE, "WebRTCCallManager", "Initializing rotate orientations")
        orientationListener = RotateOrientationListener(ClientInfo.context)
    }

    /**
     * Initializes WebRTC.
     */
    private fun initWebRtc() {
        LogManager.log(
            LogLevel.INFO,
            "WebRTCCallManager",
            "KandyWebRTC Version is 0.78"
        )

        initOrientationListener()

        val builder = PeerConnectionFactory.InitializationOptions.builder(ClientInfo.context)
        //Passing of Java level webrtc logs to C level in WebRTC native module
        builder.setInjectableLogger(
            WebRtcLogger.getInstance(),
            Logging.Severity.LS_VERBOSE
        )
        // Sets up the library's global state, which must exist before any factory is built;
        // getOrCreate runs this once per instance.
        PeerConnectionFactory.initialize(builder.createInitializationOptions())
    }

    /**
     * Returns audio source with AudioDeviceModule
     */
    fun getAudioInput(): WebRtcAudioRecord? {
        // Null until initPeerConnectionFactory or initFactoryOnWorker has built the factory.
        return audioInput
    }

    /**
     * Creates audio track for peer connection factory, with audio constraints
     */
    fun createAudioTrack(): AudioTrack? {
        // Each call creates a new audio source whose only constraint is the echo-cancellation
        // flag.
        LogManager.log(
            LogLevel.TRACE,
            "WebRTCCallManager",
            "Creating and adding audio to stream"
        )
        // Returns null until the factory exists.
        return peerConnectionFactory?.createAudioTrack(
            "SPDRSTRMa0",
            peerConnectionFactory?.createAudioSource(createAudioConstraints())
        )
    }

    /**
     * Does not build the factory itself, so it returns null until createCall has built one.
     */
    fun createPeerConnection(connectionObserver: PeerConnectionObserver?): PeerConnection? {
        //Ice servers
        val rtcConfig = PeerConnection.RTCConfiguration(createIceServers())
        // ICE servers come from SdkConfig. TCP candidates are gathered, all transport types are
        // allowed, RTCP must share the RTP transport, and Unified Plan SDP is used.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        return peerConnectionFactory?.createPeerConnection(
            rtcConfig,
            createPeerConnectionConstraints(),
            connectionObserver
        )
    }

    fun createVideoTrack(
        cameraNumber: Int,
        cameraResolution: Camera.Size?,
        videoFrameObserver: JpegFrameObserver?,
        eglBaseContext: EglBase?
    ): VideoTrack? {
        LogManager.log(LogLevel.TRACE, "WebRTCCallManager", "Adding Video to stream")
        // The camera is set up inside the argument, and Kotlin skips argument evaluation when the
        // factory is null, so no camera is opened then. An unavailable camera makes openCamera
        // throw CodedException out of this method.
        return peerConnectionFactory?.createVideoTrack(
            "SPDRSTRMv0",
            createVideoSource(
                cameraNumber,
                cameraResolution,
                videoFrameObserver,
                eglBaseContext
            )
        )
    }

    /**
     * Creates and initializes Webrtc call
     */
    fun createCall(callEventListener: CallEventListener?): WebRTCCall? {
        LogManager.log(
            LogLevel.INFO,
            "WebRTCCallManager",
            "Initiating a WebRTC call object"
        )
        // Does nothing once a factory exists. Otherwise it builds one with hardware codecs. If the
        // caller is not on the worker thread, the build is posted there and awaited.
        initPeerConnectionFactory(true)
        var connectionObserver: PeerConnectionObserver? = null
        // Only IceMode.ICE_TRICKLE selects TrickleIceObserver; every other mode uses the base
        // PeerConnectionObserver.
        if (SdkConfig.getInstance().iceMode == IceMode.ICE_TRICKLE) {
            connectionObserver = TrickleIceObserver()
        } else {
            connectionObserver = PeerConnectionObserver()
        }
        var connection: WebRTCCall? = null

        connection = WebRTCCall(
            createPeerConnection(connectionObserver),
            callEventListener,
            eglBase
        )
        // The observer is created before the peer connection that reports to it, so its
        // back-reference to the call can only be set once the call exists.
        connectionObserver.webRtcCall = connection
        connection.connectionObserver = connectionObserver
        return connection
    }

    /**
     * Inits video capturer by camera number with Camera1Enumerator.
     */
    fun openCamera(cameraNumber: Int): VideoCapturer? {
        // Camera number 0 means back and 1 means front; any other number matches no device and
        // ends in the exception below.
        val cameraName: String = if (cameraNumber == 0) "back" else "front"
        // The false argument turns off capture to texture.
        val enumerator: CameraEnumerator = Camera1Enumerator(false)

        val cameraDeviceNames = enumerator.deviceNames
        LogManager.log(
            LogLevel.TRACE,
            "WebRTCCallManager",
            "Trying to get $cameraName video capturing device"
        )
        // Cleared first so that a failed search leaves no stale capturer behind.
        videoCapturer = null
        // The first device with the matching facing whose capturer can be created wins and records
        // its facing. For example, with devices listed back then front and cameraNumber 1, the
        // back device is skipped and the front one is returned.
        for (deviceName in cameraDeviceNames) {
            if (cameraNumber == 1 && enumerator.isFrontFacing(deviceName) || cameraNumber == 0 && enumerator.isBackFacing(
                    deviceName
                )
            ) {
                Logging.d(
                    "WebRTCCallManager",
                    "Creating " + cameraName + " facing camera capturer."
                )
                videoCapturer = enumerator.createCapturer(deviceName, null)
                if (videoCapturer != null) {
                    cameraFacing = cameraNumber
                    return videoCapturer
                }
            }
        }
        val errorMessage = "$cameraName video capturer devices is not available"
        LogManager.log(LogLevel.ERROR, "WebRTCCallManager", errorMessage)
        // Thrown with code 4013 when no device matched, so this method returns only a non-null
        // capturer.
        throw CodedException(4013, errorMessage)
    }

    /**
     * Video is stopped before the factory and EGL context are released. With both fields null, the
     * next createCall builds a new EGL context and factory.
     */
    fun dispose() {
        stopVideoSources()
        if(peerConnectionFactory != null) {
            peerConnectionFactory!!.dispose()
        }
        peerConnectionFactory = null
        if(this.eglBase != null) {
            this.eglBase!!.release()
        }
        eglBase = null
    }

    /**
     * Disposes VideoCapturer and VideoSource.
     */
    fun stopVideoSources() {
        LogManager.log(
            LogLevel.TRACE,
            "WebRTCCallManager",
            "Disposing videoSource and videoCapturer"
        )
        // stopCapture can throw InterruptedException, which is logged. The source and helper are
        // still disposed and all fields are cleared, and each step tolerates null, so the method
        // also runs when nothing is capturing.
        try {
            videoCapturer?.let {
                it.stopCapture()
            }
        } catch (e: InterruptedException) {
            LogManager.log(
                LogLevel.ERROR, "WebRTCCallManager",
                "stopVideoSources method error. Error description : " + e.localizedMessage
            )
            e.printStackTrace()
        }
        LogManager.log(LogLevel.TRACE, "WebRTCCallManager", "videoSource is stopped")
        videoSource?.let{
            it.dispose()
        }
        LogManager.log(LogLevel.TRACE, "WebRTCCallManager", "videoSource is disposed")
        // The texture helper goes with the source; one is made for each new source.
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        videoSource = null
        videoCapturer = null
        orientationListener?.disable()
    }

    private fun createAudioConstraints(): MediaConstraints? {
        val currentappRTCMediaConstraints = MediaConstraints()

        // Enable Echo cancellation 
        currentappRTCMediaConstraints.optional.add(
            MediaConstraints.KeyValuePair("googEchoCancellation",
                "true"))
        return currentappRTCMediaConstraints
    }

    /**
     * Returns video sources with capturer.
     *
     * @return VideoSource or null
     */
    private fun createVideoSource(
        cameraNumber: Int,
        videoResolution: Camera.Size?,
        videoFrameObserver: JpegFrameObserver?,
        eglBaseContext: EglBase?
    ): VideoSource? {
        LogManager.log(LogLevel.TRACE, "WebRTCCallManager", "Getting video source")

        // If the same camera is requested while a source is live, the existing source is returned
        // without reopening the camera.
        val isSameCamera: Boolean = cameraFacing == cameraNumber
        if (isSameCamera && videoSource != null) {
            LogManager.log(LogLevel.WARNING, "WebRTCCallManager", "Video Source is in use")
        } else {
            // The old capturer and source are torn down before a new pair is opened, even when
            // only the camera facing changed.
            stopVideoSources()

            // A new helper thread is made for each source; with a null eglBaseContext, it gets no
            // shared EGL context.
            val surfaceTextureHelper: SurfaceTextureHelper =
                SurfaceTextureHelper.create("VideoCapturerThread", eglBaseContext?.getEglBaseContext())
            this.surfaceTextureHelper = surfaceTextureHelper
            // Throws CodedException if the camera is unavailable; the helper created above stays
            // stored until the next stopVideoSources disposes it.
            val videoCapturer: VideoCapturer? = openCamera(cameraNumber)

            videoSource = peerConnectionFactory?.createVideoSource(videoCapturer?.isScreencast == true)

            //-----Video Frame Observer
            videoFrameObserver?.setDelegate(
                videoSource?.capturerObserver
            )
            // The frame observer is given the source's capturerObserver and is then passed to the
            // capturer as its observer, so the capturer reports to videoFrameObserver rather than
            // to the source. A null videoFrameObserver gives the capturer a null observer.
            if (videoCapturer != null) {
                videoCapturer.initialize(
                    surfaceTextureHelper,
                    ClientInfo.context,
                    videoFrameObserver
                )
            }
            if (videoCapturer != null) {
                // A null resolution falls back to 1280 by 720; both paths use the configured frame
                // rate.
                if (videoResolution != null) {
                    videoCapturer.startCapture(
                        videoResolution.width,
                        videoResolution.height,
                        SdkConfig.getInstance().getFrameRate()
                    )
                } else {
                    videoCapturer.startCapture(
                        1280,
                        720,
                        SdkConfig.getInstance().getFrameRate()
                    )
                }
            }
            // Orientation reporting runs only while a capture is live.
            orientationListener?.enable()
            LogManager.log(
                LogLevel.TRACE,
                "WebRTCCallManager",
                "Video source is ready to use"
            )
        }
        return videoSource
    }

    /**
     * Each configured server becomes an IceServer only if its URL passes isValidUri; invalid ones
     * are logged and skipped. With no configuration, the list is empty.
     */
    private fun createIceServers(): List<PeerConnection.IceServer?> {
        val iceServerListTemp: MutableList<PeerConnection.IceServer?> = ArrayList()

        val iceServers = SdkConfig.getInstance().iceServers
        if (iceServers != null) {
            for (iceServer in iceServers.servers) {
                var userName: String? = iceServer.username
                var userCredential: String? = iceServer.credential
                // When both username and credential are empty, the TURN username and password
                // are sent. A null value becomes "".
                if (iceServer.username.equals("") && iceServer.credential.equals("")) {
                    userName =
                        if (SdkConfig.getInstance().turnUsername == null) "" else SdkConfig.getInstance().turnUsername
                    userCredential =
                        if (SdkConfig.getInstance().turnPassword == null) "" else SdkConfig.getInstance().turnPassword
                }
                // For example, a server with an empty username and credential, with TURN values u1
                // and p1 in SdkConfig, is added with u1 and p1. A server with its own username
                // keeps its own values.
                if (isValidUri(iceServer.url)) {
                    iceServerListTemp.add(
                    PeerConnection.IceServer(
                        iceServer.url,
                        userName,
                        userCredential
                    )
                    )
                } else {
                    LogManager.log(
                        LogLevel.WARNING, "WebRTCCallManager",
                        "Ice server address is not valid " + iceServer.url + " is not added"
                    )
                }
            }
        }
        return iceServerListTemp
    }

    /**
     * Does nothing while a factory exists, so hardwareCodec matters only on the first build after
     * construction or dispose.
     */
    private fun initPeerConnectionFactory(hardwareCodec: Boolean) {
        if (peerConnectionFactory == null) {
            LogManager.log(
                LogLevel.TRACE,
                "WebRTCCallManager",
                "Initializing PeerConnectionFactory"
            )
            // The EGL context and codec factories are made on the calling thread; only the audio
            // module and the factory build run on the worker.
            eglBase= EglBase.create()
            val encoderFactory: VideoEncoderFactory?
            val decoderFactory: VideoDecoderFactory?
            if (hardwareCodec) {
                // In the hardware path, the encoder factory shares the EGL context and enables the
                // Intel VP8 encoder and H.264 High Profile. The software path uses the library's
                // software codecs.
                encoderFactory = DefaultVideoEncoderFactory(
                    eglBase?.getEglBaseContext(),
                    true,
                    true
                )
                decoderFactory = DefaultVideoDecoderFactory(eglBase?.getEglBaseContext())
            } else {
                encoderFactory = SoftwareVideoEncoderFactory()
                decoderFactory = SoftwareVideoDecoderFactory()
            }
            // These fields must be set before the post below, because initFactoryOnWorker reads
            // its codec factories from them.
            videoEncoderFactory=encoderFactory
            videoDecoderFactory = decoderFactory
            //in case if current thread is worker, all right, lets do that in current one
            //but if it is not, lets post it as a runnable
            if (TaskExecutor.getInstance()
                    .isWorkerThread()) {
                val adm = createAudioDeviceModule()
                // This assumes createAudioDeviceModule returns a JavaAudioDeviceModule. Any other
                // type makes the cast throw.
                audioInput = (adm as JavaAudioDeviceModule).getAudioInput()
                peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(PeerConnectionFactory.Options())
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory()
                // Once PeerConnectionFactory is created, dispose of the ADM instance
                adm.release()
            } else {
                // The factory is built by this task on the worker; the caller waits for it, so
                // createCall below gets a peer connection.
                val built = java.util.concurrent.CountDownLatch(1)
                TaskExecutor.getInstance().post({ initFactoryOnWorker(this); built.countDown() })
                built.await()
            }
        }
    }

    /**
     * While enabled, passes each reported device orientation, in degrees, to getRotation.
     */
    class RotateOrientationListener(context: Context?) : OrientationEventListener(context, 3) {
        override fun onOrientationChanged(orientation: Int) {
            getRotation(orientation)
        }
    }

    companion object {
        /**
         * Set by getOrCreate. setInstance can replace or clear it, and a cleared instance is
         * rebuilt on the next getOrCreate, with global initialization run again.
         */
        private var instance: WebRtcCallManager? = null
        fun getInstance(): WebRtcCallManager? {
            return instance
        }

        fun setInstance(webRtcCallManager: WebRtcCallManager?) {
            instance = webRtcCallManager
        }

        private fun initialize(manager: WebRtcCallManager) {
            manager.initWebRtc()
        }

        /**
         * Repeats the worker-thread branch of initPeerConnectionFactory for callers that are not
         * on the worker. It writes audioInput and the factory into the given manager.
         */
        private fun initFactoryOnWorker(manager: WebRtcCallManager) {
            val adm = createAudioDeviceModule()
            manager.audioInput = (adm as JavaAudioDeviceModule).getAudioInput()

            manager.peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(manager.videoEncoderFactory)
                .setVideoDecoderFactory(manager.videoDecoderFactory)
                .createPeerConnectionFactory();
            // Once PeerConnectionFactory is created, dispose of the ADM instance
            adm.release();
        }

        /**
         * Synchronized so that two threads cannot both see no instance and each construct and
         * initialize one.
         */
        @Synchronized
        fun getOrCreate(): WebRtcCallManager {
            if (getInstance() == null) {
                LogManager.log(
                    LogLevel.TRACE,
                    "WebRTCCallManager",
                    "initializing WebRTCCallManager"
                )
                setInstance(WebRtcCallManager())
                initialize(getInstance()!!) //important do not initialise the engine again and again but singleton
                LogManager.log(
                    LogLevel.TRACE,
                    "WebRTCCallManager",
                    "initialized WebRTCCallManager"
                )
            }
            return getInstance()!!
        }
    }

}
