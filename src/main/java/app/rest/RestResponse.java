/*
 * A plain mutable holder for a response's status code, status message, headers and body, which
 * toString prints whole.
 */
package app.rest;

public final class RestResponse {
    public int statusCode;

    public String statusMessage;

    public HeaderList headers;

    public String body;

    public RestResponse() {
    }

    public String toString() {
        return "RestResponse [statusCode=" + statusCode + ", statusMessage=" + statusMessage + ", headers=" + headers + ", body=" + body + ']';
    }
}
