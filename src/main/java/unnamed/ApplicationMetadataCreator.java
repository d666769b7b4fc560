/*
 * Rebuilds an ApplicationMetadata from a Parcel in the SafeParcel layout. It reads the object
 * header to learn where the object ends, then reads field headers one at a time and routes each
 * payload by its field id into a local. At the end it passes all eight locals to the constructor.
 * A field that never appears stays null, and ids other than 2 to 9 are passed over rather than
 * failing the read.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ApplicationMetadataCreator implements android.os.Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute data position where this object's bytes stop; the loop reads fields
        // only while the position is before it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String field2 = null;
        String field3 = null;
        ArrayList images = null;
        ArrayList<String> strings = null;
        String field6 = null;
        Uri uri = null;
        String field8 = null;
        String field9 = null;
        // If the same field id appears twice, the later value overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    field2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    images = SafeParcelReader.createTypedList(parcel, header, WebImage.CREATOR);
                    break;
                case 5:
                    strings = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    // The Uri is read as a nested Parcelable through its own CREATOR.
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    break;
                case 8:
                    field8 = SafeParcelReader.createString(parcel, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // skipUnknownField moves the position past the field's payload using the size
                    // in its header, so the next readHeader starts on a field boundary.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // If the loop did not stop exactly at end, the parcel is malformed and this call fails
        // instead of returning a half-read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 2 through 9 in order.
        return new ApplicationMetadata(field2, field3, images, strings, field6, uri, field8, field9);
    }

    /**
     * Required by Parcelable.Creator; it returns an array of i empty slots.
     */
    public final Object[] newArray(int i) {
        return new ApplicationMetadata[i];
    }
}
