/*
 * Rebuilds an AdBreakStatus from a Parcel in the safe-parcel layout. It reads the object header to
 * learn where the object ends, then reads tagged fields until the parcel position reaches that
 * end. Field ids 2, 3 and 6 fill three long values and ids 4 and 5 fill two strings. Any other id
 * is skipped, so extra fields written by another writer do not stop the read, and fields that
 * never appear keep their defaults of 0 or null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.AdBreakStatus;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AdBreakStatusCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        long currentBreakTime = 0L;
        long currentBreakClipTime = 0L;
        long whenSkippable = 0L;
        String breakClipId = null;
        String breakId = null;
        // The loop stops at the object's own end and not at the end of the parcel, so data after
        // this object is left for the next reader.
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                case 2: {
                    currentBreakTime = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                case 3: {
                    currentBreakClipTime = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
                case 4: {
                    breakId = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 5: {
                    breakClipId = SafeParcelReader.createString(parcel, header);
                    continue;
                }
                case 6: {
                    whenSkippable = SafeParcelReader.readLong(parcel, header);
                    continue;
                }
            }
        }
        // Checks that reading stopped exactly at the object's end, so a header length that
        // disagrees with the fields actually read is caught here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes breakId (field 4) before breakClipId (field 5), which is not the
        // order the locals are declared in.
        return new AdBreakStatus(currentBreakTime, currentBreakClipTime, breakId, breakClipId, whenSkippable);
    }
    
    @Override
    public final Object[] newArray(final int n) {
        return new AdBreakStatus[n];
    }
}
