/*
 * Exception carrying an integer code alongside its message; equality holds against another
 * CodedException or an ErrorInfo when both code and localized message match.
 */
package app.errors;

import sdk.call.ErrorInfo;

/**
 * Extended exception that allows for error codes
 */
public class CodedException extends Exception {
    private int code;

    public int attempts = 0;

    public CodedException(int code, String error) {
        super(error);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        // Both branches call equals on this instance's localized message, so a null message throws
        // NullPointerException instead of returning false.
        if(o instanceof ErrorInfo) {
            return code == ((ErrorInfo) o).getCode() &&
                    this.getLocalizedMessage().equals(((ErrorInfo) o).getMessage());
        } else if(o instanceof CodedException) {
            return this.code == ((CodedException) o).getCode() &&
                    this.getLocalizedMessage().equals(((CodedException) o).getLocalizedMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return "["+code+"][" + this.getLocalizedMessage()+"]";
    }
}
