package calls;

/** A created outgoing or three-way call, started by connect(). */
public interface OutgoingCall extends Call {
    void connect();
}
