/*
 * Stand-in for the WebRTC library (its native media engine cannot run on a JVM): makes tracks and peer
 * connections. Nothing native is loaded; initialize() only installs the injected logger.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Loggable loggable;
    final Logging.Severity severity;

    private InitializationOptions(Loggable loggable, Logging.Severity severity) {
      this.loggable = loggable;
      this.severity = severity;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Loggable loggable;
      private Logging.Severity severity = Logging.Severity.LS_INFO;

      Builder() {
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.severity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(loggable, severity);
      }
    }
  }

  public static class Options {
  }

  public static class Builder {
    private Builder() {
    }

    /**
     * These four setters ignore their arguments in this stub, unlike WebRTC, where the builder
     * keeps them for the factory it creates.
     */
    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private static volatile boolean initialized;
  private volatile boolean disposed;

  private PeerConnectionFactory() {
  }

  public static void initialize(InitializationOptions options) {
    Logging.injectLoggable(options.loggable, options.severity);
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkNotDisposed();
    return new AudioSource();
  }

  /**
   * The source is ignored here, while in WebRTC the new track is bound to it.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkNotDisposed();
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkNotDisposed();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkNotDisposed();
    return new VideoTrack(id);
  }

  /**
   * The configuration and constraints are ignored here, whereas WebRTC applies them to the new
   * connection.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
      PeerConnection.Observer observer) {
    checkNotDisposed();
    return new PeerConnection(observer);
  }

  public void dispose() {
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }
}
