package dall.studio.Dall.Player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist: a MediaStore playlist (mediaStoreId), linked to its row in player.db's playlist table
 * (localId) once the app has stored it there.
 */
public class Playlist implements Parcelable {
    public long mediaStoreId;
    /** Row id in player.db's playlist table, -1 while the playlist has none. */
    public long localId = -1;
    public String name;
    public int songCount;
    public long dateModified;

    public Playlist() {
    }

    /** True when the playlist has its row in player.db. */
    public boolean isLocal() {
        return localId != -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mediaStoreId);
        dest.writeLong(localId);
        dest.writeString(name);
        dest.writeInt(songCount);
        dest.writeLong(dateModified);
    }

    void readFromParcel(Parcel in) {
        mediaStoreId = in.readLong();
        localId = in.readLong();
        name = in.readString();
        songCount = in.readInt();
        dateModified = in.readLong();
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist playlist = new Playlist();
            playlist.readFromParcel(in);
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
