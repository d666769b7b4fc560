/*
 * Parcelable creator that rebuilds a MediaMetadata. It loops while the parcel position is before
 * the end value, switching on a key computed from each header. Keys 2, 3 and 4 fill the WebImage
 * list, the Bundle and the int passed to the MediaMetadata constructor, and any other key goes to
 * the default branch. Fields that never appear leave null, null and 0.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class MediaMetadataCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.A(parcel);
        ArrayList arrayList = null;
        Bundle bundle = null;
        int i = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.s(parcel);
            switch (SafeParcelReader.l(header)) {
                case 2:
                    arrayList = SafeParcelReader.j(parcel, header, WebImage.CREATOR);
                    break;
                case 3:
                    bundle = SafeParcelReader.a(parcel, header);
                    break;
                case 4:
                    i = SafeParcelReader.u(parcel, header);
                    break;
                default:
                    SafeParcelReader.z(parcel, header);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);

        return new MediaMetadata(arrayList, bundle, i);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Returns an array of the requested size with every slot null, as Parcelable.Creator
        // requires.
        return new MediaMetadata[i];
    }
}
