/*
 * Rebuilds a k11 from a Parcel. validateObjectHeader gives the end position, and the loop then
 * reads one header per field and picks a branch by that field's id. The three collected values go
 * to the k11 constructor in the order string, first array, second array. Any field missing from
 * the parcel stays null.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class l11 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String[] secondValues = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String value = null;
        String[] firstValues = null;
        read:
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the field id is kept in the low 16 bits of the header
            switch (0xFFFF & header) {
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue read;
                }
                case 1: {
                    // When an id repeats, each read overwrites the earlier value, so the last
                    // occurrence wins.
                    value = SafeParcelReader.createString(parcel, header);
                    continue read;
                }
                case 2: {
                    firstValues = SafeParcelReader.createStringArray(parcel, header);
                    continue read;
                }
                // Case 3 has no body, so it leaves the switch and reaches the assignment below.
                // Every other case ends with continue read, so only id 3 gets there; a header of
                // 0x00080003, for example, masks to 3.
                case 3: 
            }
            secondValues = SafeParcelReader.createStringArray(parcel, header);
        }
        // ensureAtEnd is handed the same end value after the loop, once every field has been read.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new k11(value, firstValues, secondValues);
    }

    @Override
    public final Object[] newArray(int size) {
        return new k11[size];
    }
}
