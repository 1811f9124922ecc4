package sdk.call;

/**
 * Defines constants for Application lifecycle Events.
 */
public enum AppLifecycleEvent {

    /**
     * The application moved to the background.
     */
    EVENT_BACKGROUND,

    /**
     * The application returned to the foreground.
     */
    EVENT_FOREGROUND,

    /**
     * The camera should be released.
     */

    EVENT_RELEASE_CAMERA;

}
