/*
 * Parcelable.Creator that rebuilds a cast MediaTrack from a Parcel read with SafeParcelReader.
 * createFromParcel takes a bound from the first reader call and then reads one header per pass
 * until the parcel position reaches that bound. The value derived from each header picks which
 * local receives the next value, and the collected locals are passed to the MediaTrack
 * constructor. newArray supplies typed arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MediaTrackCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        // Returns a MediaTrack[] rather than a plain Object[], so callers can cast the result to
        // MediaTrack[].
        return new MediaTrack[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.A(parcel);
        // These defaults stay in place for any field id that never appears: zero for the numbers
        // and null for the strings.
        long id = 0;
        int type = 0;
        int subtype = 0;
        String contentId = null;
        String contentType = null;
        String name = null;
        String language = null;
        String customDataJson = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.s(parcel);
            switch (SafeParcelReader.l(header)) {
                case 2:
                    id = SafeParcelReader.w(parcel, header);
                    break;
                case 3:
                    type = SafeParcelReader.u(parcel, header);
                    break;
                case 4:
                    contentId = SafeParcelReader.f(parcel, header);
                    break;
                case 5:
                    contentType = SafeParcelReader.f(parcel, header);
                    break;
                case 6:
                    name = SafeParcelReader.f(parcel, header);
                    break;
                case 7:
                    language = SafeParcelReader.f(parcel, header);
                    break;
                case 8:
                    subtype = SafeParcelReader.u(parcel, header);
                    break;
                case 9:
                    customDataJson = SafeParcelReader.f(parcel, header);
                    break;
                // Any id other than 2 through 9 lands here and sets none of the locals.
                default:
                    SafeParcelReader.z(parcel, header);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);
        // Arguments are passed in field id order, from id 2 for id up to id 9 for customDataJson.
        return new MediaTrack(id, type, contentId, contentType, name, language, subtype, customDataJson);
    }
}
