package app.ui;

/**
 * Listens for events of remote media tracks.
 */
public interface RemoteTrackObserver {
}
