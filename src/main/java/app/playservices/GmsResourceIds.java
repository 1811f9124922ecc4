/*
 * Holds one constant application resource id, assigned in a static initializer.
 */
package app.playservices;

public final class GmsResourceIds {
    // Application resource id
    public static final int STRING_RESOURCE_ID;

    static {
        STRING_RESOURCE_ID = 2131755092;
    }
}
