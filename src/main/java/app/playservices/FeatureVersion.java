package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import app.playservices.m_2;

/**
 * Represents the version for a specific feature.
 */
public class FeatureVersion extends e8.a_2 {
    public static final Parcelable.Creator<FeatureVersion> CREATOR = new m_2();
    private final String name;
    /**
     * Read only when version is -1, and always written to the parcel as is.
     */
    @Deprecated
    private final int legacyVersion;
    private final long version;

    /**
     * Constructs an object consisting of the supplied feature name and version.
     *
     * @param str The name of this feature.
     * @param i   The version of this feature.
     */
    public FeatureVersion(String str, int i, long j) {
        // Passing j = -1 makes getVersion return i, so ("a", 5, -1) reports version 5.
        this.name = str;
        this.legacyVersion = i;
        this.version = j;
    }

    /**
     * Constructs an object consisting of the supplied feature name and version.
     *
     * @param str The name of this feature.
     * @param j   The version of this feature.
     */
    public FeatureVersion(String str, long j) {
        this.name = str;
        this.version = j;
        // With this constructor, a j of -1 still makes getVersion return -1.
        this.legacyVersion = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FeatureVersion) {
            FeatureVersion featureVersion = (FeatureVersion) obj;
            // Compares the resolved version, so ("a", 5, -1) equals ("a", 5L). hashCode uses the
            // same name and version pair, which keeps the two consistent.
            return ((getName() != null && getName().equals(featureVersion.getName())) || (getName() == null && featureVersion.getName() == null)) && getVersion() == featureVersion.getVersion();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return d8.n_2.b(getName(), getVersion());
    }

    /**
     * Returns the name of this feature version.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the version number for this feature.
     */
    public long getVersion() {
        long j = this.version;
        return j == -1 ? this.legacyVersion : j;
    }

    @Override
    public final String toString() {
        d8.n_2.a_2 c = d8.n_2.c(this);
        c.a("name", getName());
        c.a("version", getVersion());
        return c.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerPosition = e8.c_2.a(parcel);
        // Field 2 gets the raw legacy value and field 3 the resolved version.
        e8.c_2.j(parcel, 1, getName(), false);
        e8.c_2.f(parcel, 2, this.legacyVersion);
        e8.c_2.h(parcel, 3, getVersion());
        e8.c_2.b(parcel, headerPosition);
    }
}
