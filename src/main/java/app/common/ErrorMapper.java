package app.common;

import sdk.call.ErrorInfo;

/** Names the failed request in an error's message; the code stays as the server gave it. */
public class ErrorMapper {
    public static ErrorInfo convert(ErrorInfo error, String requestName) {
        ErrorInfo converted = new ErrorInfo(error.getCode(), requestName + ": " + error.getMessage());
        converted.duration = error.duration;
        return converted;
    }
}
