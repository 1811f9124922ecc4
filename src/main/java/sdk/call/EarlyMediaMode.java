/*
 * Each mode carries the string that toString returns, so RINGING_FEEDBACK prints as
 * RingingFeedback.
 */
package sdk.call;

public enum EarlyMediaMode {
    EARLY_MEDIA("earlymedia"),
    RINGING_FEEDBACK("RingingFeedback");

    private String value;

    EarlyMediaMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
