/*
 * Rebuilds an AdBreakInfo from a safe-parcel encoded Parcel. It validates the object header to
 * learn where the object ends, reads tagged fields until that end, and then constructs the object.
 * Fields absent from the parcel keep their defaults: 0, null or false. Unknown field ids are
 * skipped rather than rejected.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator for AdBreakInfo.
 */
public final class AdBreakInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        long playbackPositionMs = 0;
        String id = null;
        long duration = 0;
        boolean isWatched = false;
        String[] breakClipIds = null;
        boolean isEmbedded = false;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            // Field ids 2 to 7 map to constructor arguments, and their order in the parcel does
            // not matter. A repeated id overwrites the value read earlier.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    playbackPositionMs = SafeParcelReader.readLong(in, header);
                    continue;
                case 3:
                    id = SafeParcelReader.createString(in, header);
                    continue;
                case 4:
                    duration = SafeParcelReader.readLong(in, header);
                    continue;
                case 5:
                    isEmbedded = SafeParcelReader.readBoolean(in, header);
                    continue;
                case 6:
                    breakClipIds = SafeParcelReader.createStringArray(in, header);
                    continue;
                case 7:
                    isWatched = SafeParcelReader.readBoolean(in, header);
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    continue;
            }
        }
        // Checks that reading stopped exactly at the end offset reported by the header.
        SafeParcelReader.ensureAtEnd(in, end);
        // The constructor takes isEmbedded (field 5) before breakClipIds (field 6) and isWatched
        // (field 7) last, so its argument order differs from both the local declaration order and
        // the id order.
        return new AdBreakInfo(playbackPositionMs, id, duration, isEmbedded, breakClipIds, isWatched);
    }

    @Override
    public final Object[] newArray(int length) {
        return new AdBreakInfo[length];
    }
}
