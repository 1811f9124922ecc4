package app.settings;

/**
 * Settings of the React Native runtime.
 */
public interface ReactSettings {
}
