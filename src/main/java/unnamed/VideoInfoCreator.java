/*
 * Rebuilds a VideoInfo from a Parcel through SafeParcelReader. It loops while the parcel position
 * is below the value from A, switching on the id that l takes from each s. Ids 2, 3 and 4 fill the
 * three constructor arguments in that order, and any other id goes to z.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.VideoInfo;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class VideoInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int a = SafeParcelReader.A(parcel);
        // An argument whose id never appears in the parcel stays 0.
        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        while (parcel.dataPosition() < a) {
            int s = SafeParcelReader.s(parcel);
            switch (SafeParcelReader.l(s)) {
                case 2:
                    p1 = SafeParcelReader.u(parcel, s);
                    break;

                case 3:
                    p2 = SafeParcelReader.u(parcel, s);
                    break;

                case 4:
                    p3 = SafeParcelReader.u(parcel, s);
                    break;

                // An unknown id does not throw here; it is passed to z and the loop continues.
                default:
                    SafeParcelReader.z(parcel, s);
                    break;
            }
        }
        SafeParcelReader.k(parcel, a);
        return new VideoInfo(p1, p2, p3);
    }

    @Override
    public final Object[] newArray(int size) {
        return new VideoInfo[size];
    }
}
