package sdk.call;

/**
 * Specific ICE Types
 */
public enum IceMode {

    /**
     *  ICE Vanilla
     */
    ICE_VANILLA,

    /**
     * ICE_TRICKLE
     */
    ICE_TRICKLE

}
