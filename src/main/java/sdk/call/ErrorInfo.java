/*
 * Error code and message pair, built directly or from a CodedException, that is equal to another
 * ErrorInfo or to a CodedException with the same code and message.
 */
package sdk.call;

import app.errors.CodedException;

public class ErrorInfo {

    private int code;
    private String message;

    /**
     * This field is public and is left out of equals and toString, so two errors that differ only
     * in duration are equal.
     */
    public double duration=0.0;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorInfo(CodedException ce) {
        this.code = ce.getCode();
        this.message = ce.getLocalizedMessage();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof ErrorInfo) {
            ErrorInfo errorResult = (ErrorInfo) obj;
            if (code != errorResult.getCode() || !message.equals(errorResult.getMessage())) {
                return false;
            }
        } else if (obj instanceof CodedException) {
            CodedException codedException = (CodedException) obj;
            if (code != codedException.getCode() || !message.equals(codedException.getLocalizedMessage())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For code 4006 and message "bad", this gives [4006][bad].
        return "[" + code + "][" + message + "]";

    }
}
