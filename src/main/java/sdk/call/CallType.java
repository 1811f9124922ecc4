package sdk.call;

/**
 * Specific Call Types
 */
public enum CallType {

    /**
     * Audio only Call Type
     */
    AUDIO_ONLY,

    /**
     * AUDIO and Video Call Type
     */
    AUDIO_VIDEO

}
