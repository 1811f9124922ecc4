/*
 * Adds answer actions: accept with or without video, reject, and ignore.
 */
package calls;

public interface IncomingCall extends Call {
    void accept(boolean withVideo);

    void reject();

    void ignore();
}
