package dall.studio.Dall.Player.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A MediaStore album. */
public class Album implements Parcelable {
    public long id;
    public String title;
    public String artist;
    public long artistId;
    public int songCount;
    /** Sort key of the albums tab's artist order: the album's artist, when one is set. */
    public String key;
    /** Local artwork file (MediaStore ALBUM_ART). */
    public String artPath;
    /** Artwork URL stored for the album (table album_image). */
    public String artworkUrl;

    public Album() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeLong(artistId);
        dest.writeInt(songCount);
        dest.writeString(key);
        dest.writeString(artPath);
        dest.writeString(artworkUrl);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            Album album = new Album();
            album.id = in.readLong();
            album.title = in.readString();
            album.artist = in.readString();
            album.artistId = in.readLong();
            album.songCount = in.readInt();
            album.key = in.readString();
            album.artPath = in.readString();
            album.artworkUrl = in.readString();
            return album;
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
