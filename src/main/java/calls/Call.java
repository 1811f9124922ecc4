/*
 * The app-facing call: its identity and addresses, its current CallState, and actions to end,
 * hold, mute and send DTMF; only end declares a CodedException.
 */
package calls;

import app.call.CallState;
import app.errors.CodedException;

/** One call as the app sees it. */
public interface Call {
    String getId();

    String getCallId();

    String getCalleeAddress();

    String getCallerAddress();

    CallState getCallState();

    void end() throws CodedException;

    void hold();

    void unhold();

    void mute();

    void unmute();

    boolean isMuted();

    boolean sendDtmf(char digit);
}
