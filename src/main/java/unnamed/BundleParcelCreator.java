/*
 * Rebuilds a zzan from a parcel by reading entries until the position returned by
 * SafeParcelReader.A, keeping only the Bundle read under case 2. newArray supplies typed zzan
 * arrays to the Parcelable framework.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.measurement.internal.zzan;

public final class BundleParcelCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(final Parcel parcel) {
        int end = SafeParcelReader.A(parcel);
        // Stays null when no entry falls under case 2, and zzan is then built with null.
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.s(parcel);
            switch (SafeParcelReader.l(header)) {
                case 2: {
                    bundle = SafeParcelReader.a(parcel, header);
                    break;
                }

                default: {
                    SafeParcelReader.z(parcel, header);
                    break;
                }

            }
        }
        SafeParcelReader.k(parcel, end);
        return new zzan(bundle);
    }

    @Override
    public Object[] newArray(final int size) {
        return new zzan[size];
    }
}
