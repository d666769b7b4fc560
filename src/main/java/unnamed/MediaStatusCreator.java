/*
 * Rebuilds a MediaStatus from a parcel in the SafeParcel layout. It reads the object header to
 * learn where the object's data ends, then loops over tagged fields, dispatching on each field id
 * to the matching typed reader and keeping the value in a local. Fields the parcel doesn't carry
 * keep their defaults, and ids outside the switch are skipped, so the read survives fields it
 * doesn't know. When the end position is reached it checks that the parcel stopped exactly there,
 * then passes every local to the MediaStatus constructor in field-id order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.AdBreakStatus;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLiveSeekableRange;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.VideoInfo;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Raw Parcelable.Creator, so createFromParcel and newArray are declared with Object types even
 * though they build MediaStatus values.
 */
public final class MediaStatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the absolute parcel position where this object's data ends; the loop below reads
        // fields until dataPosition reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Every local starts at null, zero or false, which is what the status gets for any field
        // id the parcel omits; a parcel carrying only field 3 yields a status with that long set
        // and mediaInfo still null.
        MediaInfo mediaInfo = null;
        MediaQueueData mediaQueueData = null;
        MediaLiveSeekableRange mediaLiveSeekableRange = null;
        VideoInfo videoInfo = null;
        AdBreakStatus adBreakStatus = null;
        long longField3 = 0;
        long longField8 = 0;
        long longField9 = 0;
        long[] longArrayField12 = null;
        ArrayList queueItems = null;
        String stringField15 = null;
        int intField16 = 0;
        double doubleField5 = 0.0d;
        double doubleField10 = 0.0d;
        boolean booleanField11 = false;
        boolean booleanField18 = false;
        int intField13 = 0;
        int intField4 = 0;
        int intField6 = 0;
        int intField7 = 0;
        int intField14 = 0;
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            // The header carries the field id and payload length; each reader below takes it,
            // consumes exactly that field's bytes and leaves the position at the next header.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    mediaInfo = SafeParcelReader.createParcelable(parcel, header, MediaInfo.CREATOR);
                    break;
                case 3:
                    longField3 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    intField4 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    doubleField5 = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 6:
                    intField6 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 7:
                    intField7 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    longField8 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 9:
                    longField9 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 10:
                    doubleField10 = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 11:
                    booleanField11 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 12:
                    longArrayField12 = SafeParcelReader.createLongArray(parcel, header);
                    break;
                case 13:
                    intField13 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    intField14 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 15:
                    stringField15 = SafeParcelReader.createString(parcel, header);
                    break;
                case 16:
                    intField16 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 17:
                    // Builds the queue list element by element with MediaQueueItem.CREATOR.
                    queueItems = SafeParcelReader.createTypedList(parcel, header, MediaQueueItem.CREATOR);
                    break;
                case 18:
                    booleanField18 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 19:
                    adBreakStatus = SafeParcelReader.createParcelable(parcel, header, AdBreakStatus.CREATOR);
                    break;
                case 20:
                    videoInfo = SafeParcelReader.createParcelable(parcel, header, VideoInfo.CREATOR);
                    break;
                case 21:
                    mediaLiveSeekableRange = SafeParcelReader.createParcelable(parcel, header, MediaLiveSeekableRange.CREATOR);
                    break;
                case 22:
                    mediaQueueData = SafeParcelReader.createParcelable(parcel, header, MediaQueueData.CREATOR);
                    break;
                default:
                    // Unrecognised ids are skipped by the length in their header, keeping the
                    // position aligned for the next field instead of failing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the position is not exactly at end, so a malformed parcel fails here rather
        // than yielding a partly read status.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow the field ids from 2 to 22 in ascending order.
        return new MediaStatus(mediaInfo, longField3, intField4, doubleField5, intField6, intField7, longField8, longField9, doubleField10, booleanField11, longArrayField12, intField13, intField14, stringField15, intField16, queueItems, booleanField18, adBreakStatus, videoInfo, mediaLiveSeekableRange, mediaQueueData);
    }

    @Override
    public final Object[] newArray(int i) {
        // Required by Parcelable.Creator for reading arrays; returns a MediaStatus array of length
        // i with every slot null.
        return new MediaStatus[i];
    }
}
