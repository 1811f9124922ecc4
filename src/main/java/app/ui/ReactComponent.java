package app.ui;

/**
 * A component registered under a name with the React Native runtime.
 */
public interface ReactComponent {
}
