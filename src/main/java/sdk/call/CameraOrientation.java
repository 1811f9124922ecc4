package sdk.call;

/**
 * Defines Camera Orientation Parameters available within the SDK
 */
public enum CameraOrientation {

    CAMERA_ORIENTATION_USES_NONE,

    /**
     * SdkConfig uses this orientation by default.
     */
    CAMERA_ORIENTATION_USES_DEVICE,

    CAMERA_ORIENTATION_USES_STATUS_BAR,


}
