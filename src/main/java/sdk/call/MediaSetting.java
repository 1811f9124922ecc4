/*
 * Holds no fields or methods, so an instance carries no settings.
 */
package sdk.call;

public class MediaSetting {
}
