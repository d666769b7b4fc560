/*
 * Rebuilds a Cast MediaQueueItem from a Parcel in SafeParcel layout. It takes the end position of
 * the object's data, then reads field headers until the parcel position reaches that end, storing
 * each recognized field id's value in a matching local. Finally it constructs the item from those
 * locals. Fields absent from the parcel keep the defaults set before the loop: null, 0, false or
 * 0.0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MediaQueueItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.A(parcel);
        MediaInfo mediaInfo = null;
        int itemId = 0;
        boolean autoplay = false;
        double startTime = 0.0d;
        double playbackDuration = 0.0d;
        double preloadTime = 0.0d;
        long[] activeTrackIds = null;
        String customData = null;
        // Fields may arrive in any order, because each header's id selects the local it fills; a
        // repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.s(parcel);
            // Ids 2 to 9 map to media info, item id, autoplay, start time, playback duration,
            // preload time, active track ids and custom data; any other id goes to the default
            // branch.
            switch (SafeParcelReader.l(header)) {
                case 2:
                    mediaInfo = SafeParcelReader.e(parcel, header, MediaInfo.CREATOR);
                    break;
                case 3:
                    itemId = SafeParcelReader.u(parcel, header);
                    break;
                case 4:
                    autoplay = SafeParcelReader.m(parcel, header);
                    break;
                case 5:
                    startTime = SafeParcelReader.o(parcel, header);
                    break;
                case 6:
                    playbackDuration = SafeParcelReader.o(parcel, header);
                    break;
                case 7:
                    preloadTime = SafeParcelReader.o(parcel, header);
                    break;
                case 8:
                    activeTrackIds = SafeParcelReader.d(parcel, header);
                    break;
                case 9:
                    customData = SafeParcelReader.f(parcel, header);
                    break;
                default:
                    SafeParcelReader.z(parcel, header);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);
        // Arguments follow the same order as field ids 2 through 9.
        return new MediaQueueItem(mediaInfo, itemId, autoplay, startTime, playbackDuration, preloadTime, activeTrackIds, customData);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed as MediaQueueItem so the arrays it creates hold that element type.
        return new MediaQueueItem[i];
    }
}
