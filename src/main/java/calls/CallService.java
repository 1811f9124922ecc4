package calls;

import app.errors.CodedException;

/** The call service the app uses: its listener, outgoing and three-way calls. */
public interface CallService {
    void setApplicationListener(ApplicationCallListener listener) throws CodedException;

    void makeCall(String destination, OutgoingCallListener listener);

    void makeThreeWayCall(String firstCallId, String secondCallId, OutgoingCallListener listener);
}
