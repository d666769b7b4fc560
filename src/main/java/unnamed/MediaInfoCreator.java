/*
 * Rebuilds a Cast MediaInfo from a Parcel in the SafeParcel format. createFromParcel reads the
 * object header to learn where the object ends, then loops over tagged fields, dispatching on each
 * field id to the matching reader and keeping the value in a local. Fields may arrive in any order
 * and any may be absent, in which case the local keeps its default. When the end is reached, the
 * locals go positionally into the MediaInfo constructor; newArray serves the Parcelable array
 * contract.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.AdBreakClipInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.VastAdsRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class MediaInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position just past this object; the loop stops there so data the
        // caller wrote after it is not consumed.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for fields the writer omitted: 0 for numbers, null for strings, objects and
        // lists.
        long longField14 = 0;
        long longField6 = 0;
        String stringField2 = null;
        String stringField4 = null;
        MediaMetadata mediaMetadata = null;
        ArrayList mediaTracks = null;
        TextTrackStyle textTrackStyle = null;
        String stringField9 = null;
        ArrayList adBreaks = null;
        ArrayList adBreakClips = null;
        String stringField12 = null;
        VastAdsRequest vastAdsRequest = null;
        String stringField15 = null;
        String stringField16 = null;
        int intField3 = 0;
        while (parcel.dataPosition() < end) {
            // Each field begins with a header packing its id and its size; the id picks the case,
            // and the size lets readers and skipping advance exactly past the field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    stringField2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    intField3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    stringField4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    mediaMetadata = SafeParcelReader.createParcelable(parcel, header, MediaMetadata.CREATOR);
                    break;
                case 6:
                    longField6 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 7:
                    mediaTracks = SafeParcelReader.createTypedList(parcel, header, MediaTrack.CREATOR);
                    break;
                case 8:
                    textTrackStyle = SafeParcelReader.createParcelable(parcel, header, TextTrackStyle.CREATOR);
                    break;
                case 9:
                    stringField9 = SafeParcelReader.createString(parcel, header);
                    break;
                case 10:
                    adBreaks = SafeParcelReader.createTypedList(parcel, header, AdBreakInfo.CREATOR);
                    break;
                case 11:
                    adBreakClips = SafeParcelReader.createTypedList(parcel, header, AdBreakClipInfo.CREATOR);
                    break;
                case 12:
                    stringField12 = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    vastAdsRequest = SafeParcelReader.createParcelable(parcel, header, VastAdsRequest.CREATOR);
                    break;
                case 14:
                    longField14 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 15:
                    stringField15 = SafeParcelReader.createString(parcel, header);
                    break;
                case 16:
                    stringField16 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids not listed are skipped by their encoded size, so a parcel carrying extra
                    // fields still decodes.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading overshot end, meaning the encoded sizes were inconsistent, instead of
        // returning a partly read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order follows field ids 2 through 16; swapping two locals of the same type
        // would still compile but put values in the wrong MediaInfo fields.
        return new MediaInfo(stringField2, intField3, stringField4, mediaMetadata, longField6, mediaTracks, textTrackStyle, stringField9, adBreaks, adBreakClips, stringField12, vastAdsRequest, longField14, stringField15, stringField16);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an empty MediaInfo array of length i for Parcel to fill when reading arrays.
        return new MediaInfo[i];
    }
}
