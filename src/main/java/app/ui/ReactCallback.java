package app.ui;

/**
 * A callback registered under a name with the React Native runtime.
 */
public interface ReactCallback {
}
