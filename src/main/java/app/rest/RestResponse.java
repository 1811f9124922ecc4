package app.rest;

/**
 * Mutable holder the client fills in; code, reason, headers and body are set after construction.
 */
public final class RestResponse {
    public int responseCode;

    public String reasonPhrase;

    public HeaderList responseHeader;

    public String responseBody;

    public RestResponse() {
    }

    public String toString() {
        int code = responseCode;
        String reason = reasonPhrase;
        HeaderList header = responseHeader;
        String body = responseBody;
        return "RestResponse [responseCode=" + code + ", reasonPhrase=" + reason + ", responseHeader=" + header + ", responseBody=" + body + ']';
    }
}
