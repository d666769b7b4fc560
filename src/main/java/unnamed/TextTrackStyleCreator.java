/*
 * Rebuilds a TextTrackStyle from a safe-parcel encoded Parcel. It validates the header to find
 * where the object ends and reads fields 2 through 13 by id in any order, skipping unknown ids. It
 * then checks that reading stopped at that end and passes the twelve values to the constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator for TextTrackStyle.
 */
public final class TextTrackStyleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // These defaults apply to any field id absent from the parcel. An object with no fields
        // therefore gives fontScale 0.0, every color and type 0, and null strings.
        float fontScale = 0.0F;
        int foregroundColor = 0;
        int backgroundColor = 0;
        int edgeColor = 0;
        int edgeType = 0;
        int windowColor = 0;
        int windowType = 0;
        int windowCornerRadius = 0;
        String fontFamily = null;
        int fontGenericFamily = 0;
        int fontStyle = 0;
        String language = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            // A repeated id overwrites the earlier value, so only the last one read counts.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    // fontScale is the only float field. Every other non-string field is an int
                    // read with readInt.
                    fontScale = SafeParcelReader.readFloat(in, header);
                    continue;
                case 3:
                    foregroundColor = SafeParcelReader.readInt(in, header);
                    continue;
                case 4:
                    backgroundColor = SafeParcelReader.readInt(in, header);
                    continue;
                case 5:
                    edgeColor = SafeParcelReader.readInt(in, header);
                    continue;
                case 6:
                    edgeType = SafeParcelReader.readInt(in, header);
                    continue;
                case 7:
                    windowColor = SafeParcelReader.readInt(in, header);
                    continue;
                case 8:
                    windowType = SafeParcelReader.readInt(in, header);
                    continue;
                case 9:
                    windowCornerRadius = SafeParcelReader.readInt(in, header);
                    continue;
                case 10:
                    // Fields 10 and 13 are the only strings, and they stay null when absent.
                    fontFamily = SafeParcelReader.createString(in, header);
                    continue;
                case 11:
                    fontGenericFamily = SafeParcelReader.readInt(in, header);
                    continue;
                case 12:
                    fontStyle = SafeParcelReader.readInt(in, header);
                    continue;
                case 13:
                    language = SafeParcelReader.createString(in, header);
                    continue;
                default:
                    // An unknown id is skipped past its encoded data rather than causing a
                    // failure.
                    SafeParcelReader.skipUnknownField(in, header);
                    continue;
            }
        }
        // Checks that reading stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(in, end);
        // Unlike the ad break creator, the argument order here follows the field ids 2 to 13
        // exactly.
        return new TextTrackStyle(fontScale, foregroundColor, backgroundColor, edgeColor, edgeType,
                windowColor, windowType, windowCornerRadius, fontFamily, fontGenericFamily, fontStyle, language);
    }

    @Override
    public final Object[] newArray(int length) {
        return new TextTrackStyle[length];
    }
}
