/*
 * Handles the result of each periodic call-audit request and ends the call when the server no
 * longer has it or when failures repeat. One instance is created per audit run, but all runs of a
 * call share the same failCount, so a success from any run clears earlier failures; for example
 * fail, success, fail leaves the count at 1 and the call alive, while fail, fail reaches 2 and
 * disposes it.
 */
package app.call;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.concurrent.atomic.AtomicInteger;

import sdk.call.ErrorInfo;
import sdk.call.LogLevel;

import app.rest.ResponseHandler;
import app.rest.RestResponse;

public final class AuditCallback extends ResponseHandler {

    /**
     * Shared with every other audit run of the same call.
     */
    final AtomicInteger failCount;
    final AbstractCall call;
    AuditCallback(String serviceName, AtomicInteger failCount, AbstractCall call) {
        // The caller picks the response name, depending on whether the session is anonymous.
        super(serviceName, "CallService.CallAuditResponse");
        this.failCount = failCount;
        this.call = call;
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        LogManager.log(LogLevel.ERROR, "Call", "Audit send failed!: " + (errorInfo != null ? errorInfo.getMessage() : null) + " Code:" + (errorInfo != null ? Integer.valueOf(errorInfo.getCode()) : null) + " callId: " + call.getCallId());
        // Error code 42 disposes the call at once with code 9906, without touching the counter.
        if (errorInfo != null && errorInfo.getCode() == 42) {
            LogManager.log(LogLevel.WARNING, "Call", "Ending call since audit returns REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST. Error: " + errorInfo.getMessage() + " Error Code:" + errorInfo.getCode());
            // disposeCall also stops the audit timer, so no further audits are sent.
            call.disposeCall(new CallState(CallState.CallStatus.ENDED, "Call does not exist on server", 9906));
            return;
        }
        // a single failure is tolerated; the call ends on the second consecutive one
        if (failCount.incrementAndGet() > 1) {
            LogManager.log(LogLevel.WARNING, "Call", "Ending call because of audit error, FailCount:" + failCount.get());
            call.disposeCall(new CallState(CallState.CallStatus.ENDED, "Audit could not be sent within interval", 9906));
        }
    }

    @Override
    public void onResponse(RestResponse restResponse) {
        // Any success clears the consecutive-failure count.
        failCount.set(0);
        LogManager.log(LogLevel.TRACE, "Call", "Audit sent successfully  callId: " + call.getCallId());
    }
}
