package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Represents the version for a specific feature.
 */
public class FeatureVersion extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FeatureVersion> CREATOR = new FeatureVersionCreator();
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
     * @param name          The name of this feature.
     * @param legacyVersion The version of this feature.
     */
    public FeatureVersion(String name, int legacyVersion, long version) {
        // Passing version = -1 makes getVersion return legacyVersion, so ("a", 5, -1) reports
        // version 5.
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    /**
     * Constructs an object consisting of the supplied feature name and version.
     *
     * @param name    The name of this feature.
     * @param version The version of this feature.
     */
    public FeatureVersion(String name, long version) {
        this.name = name;
        this.version = version;
        // With this constructor, a version of -1 still makes getVersion return -1.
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
        return Objects.hashCode(getName(), getVersion());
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
        return this.version == -1 ? this.legacyVersion : this.version;
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", getVersion());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 2 gets the raw legacy value and field 3 the resolved version.
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        SafeParcelWriter.writeLong(parcel, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
