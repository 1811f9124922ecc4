package sdk.call;

public class CodecConfig {
    public AudioCodec[] audioCodecs;
    public VideoCodec[] videoCodecs;

    /**
     * Either array may be null; the SDK default config passes null for both.
     */
    public CodecConfig(AudioCodec[] a, VideoCodec[] v) {
        this.audioCodecs = a;
        this.videoCodecs = v;
    }

    public enum AudioCodec {
        AC_PCMA,
        AC_PCMU,
        AC_OPUS,
        AC_ISAC,
        AC_G722,
        AC_ILBC
    }

    public enum VideoCodec {
        VC_VP8,
        VC_VP9,
        VC_H264

    }
}
