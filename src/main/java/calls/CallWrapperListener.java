package calls;

/** A created outgoing or three-way call, started by connect(). */
public interface CallWrapperListener extends Call {
    void connect();
}
