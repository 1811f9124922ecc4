/*
 * Plain holder for audio and video codec lists; the arrays are stored as passed, and the public
 * fields may be null.
 */
package sdk.call;

public class CodecConfig {
    public AudioCodec[] audioCodecs;
    public VideoCodec[] videoCodecs;

    public CodecConfig(AudioCodec[] audioCodecs, VideoCodec[] videoCodecs) {
        this.audioCodecs = audioCodecs;
        this.videoCodecs = videoCodecs;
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
