/*
 * Rebuilds a MediaLiveSeekableRange from a SafeParcel. It reads field headers until the object's
 * end position, keeps field ids 2 to 5 and skips any other id. It then checks that reading stopped
 * exactly at that end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.MediaLiveSeekableRange;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MediaLiveSeekableRangeCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
    // Fields missing from the parcel keep these defaults, false and 0, in the constructed range.
    boolean movingWindow = false;
    boolean liveDone = false;
    long startTime = 0;
    long endTime = 0;
    while (parcel.dataPosition() < objectEnd) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId == 2) {
        startTime = SafeParcelReader.readLong(parcel, header);
      } else if (fieldId == 3) {
        endTime = SafeParcelReader.readLong(parcel, header);
      } else if (fieldId == 4) {
        movingWindow = SafeParcelReader.readBoolean(parcel, header);
      } else if (fieldId != 5) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        liveDone = SafeParcelReader.readBoolean(parcel, header);
      }
    }
    // Throws if the read position is not exactly objectEnd, so a field whose length disagrees with
    // its header does not go unnoticed.
    SafeParcelReader.ensureAtEnd(parcel, objectEnd);
    return new MediaLiveSeekableRange(startTime, endTime, movingWindow, liveDone);
  }

  @Override
  public final Object[] newArray(int i) {
    // Array elements start as null.
    return new MediaLiveSeekableRange[i];
  }
}
