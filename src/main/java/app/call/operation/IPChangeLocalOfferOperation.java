/*
 * Renegotiates a call after an IP change, relying on CallUpdateOperation for the work and
 * recording start and end timestamps as "ipChange" session updates.
 */
package app.call.operation;

import com.ixroto.mobile.api.utilities.LogManager;

import app.call.AbstractCall;

import sdk.call.LogLevel;

public final class IPChangeLocalOfferOperation extends CallUpdateOperation {

    public IPChangeLocalOfferOperation(AbstractCall call) {
        super(call, true);
        setName("IP Change Local Offer Operation");
        setKind("IPChange");
        setTag("IPChangeOperation");
        // The start time is recorded when the operation is constructed, not when it executes.
        call.onSessionUpdate("ipChange", "ipChangeStarted", System.currentTimeMillis());
    }

    @Override
    public void onComplete() {
        // Success only records the end time and logs; no call state changes and no listener is
        // notified here.
        getCall().onSessionUpdate("ipChange", "ipChangeEnded", System.currentTimeMillis());
        LogManager.log(LogLevel.INFO, getTag(), "Setting modified outgoing offer succeed for IP change operation.");
    }
}
