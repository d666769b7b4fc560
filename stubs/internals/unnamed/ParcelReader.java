// Stand-in for Play services' internal parcel codec as BundleReceiverStub calls it (zz-named, no served library
// exposes it); members its callers use.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelReader {
    private ParcelReader() {
    }

    /** A typed value goes as a presence flag (0 for null) followed by its own fields. */
    public static <T extends Parcelable> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
