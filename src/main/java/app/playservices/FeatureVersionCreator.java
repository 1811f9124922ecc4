/*
 * Rebuilds a FeatureVersion from a safe-parcel by walking field headers up to the object's end,
 * keeping the last value seen for each known field.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a {@link FeatureVersion} back from the fields its writeToParcel writes: 1 name, 2 legacy
 * version, 3 version. Unknown fields are skipped.
 */
public final class FeatureVersionCreator implements Parcelable.Creator<FeatureVersion> {
    @Override
    public FeatureVersion createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Missing fields keep these defaults: name null, legacy version 0, version -1.
        String name = null;
        int legacyVersion = 0;
        long version = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    legacyVersion = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Skipping by the header's size keeps the loop aligned on the next field.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end, and fails otherwise.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FeatureVersion(name, legacyVersion, version);
    }

    @Override
    public FeatureVersion[] newArray(int size) {
        return new FeatureVersion[size];
    }
}
