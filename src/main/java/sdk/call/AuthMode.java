package sdk.call;

/**
 * Defines the Authentication Modes Available
 */
public enum AuthMode {

    /**
     * Regular User Authentication
     */
    NORMAL,

    /**
     * NormalAuthentication but Anonymous
     */

    REGULAR_ANONYMOUS,

    /**
     * Token based Anonymous Authentication
     */
    TOKEN_BASED_ANONYMOUS,


    /**
     * HMAC Token Based Authentication
     */
    HMAC_TOKEN_BASED_AUTH,

}
