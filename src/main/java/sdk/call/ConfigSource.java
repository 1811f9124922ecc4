/*
 * Three choices of configuration source; SdkConfig starts it at AUTO.
 */
package sdk.call;

public enum ConfigSource {

    APP,

    SERVER,

    AUTO;
}
