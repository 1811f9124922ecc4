package sdk.call;

/**
 * Defines the types of Call Action taken for Calling session
 */
public enum CallAction {

    /**
     * Call Action Types
     */
    Call("call"),
    CallMe("callMe");

    private String value;

    CallAction(String value) {
        this.value = value;
    }

    /**
     * Returns the wire value, so CallMe prints as "callMe", not its constant name.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
