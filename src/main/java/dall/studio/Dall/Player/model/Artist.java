/*
 * Holds one library artist's counts, sort key and image locations, and flattens them into a Parcel
 * so an Artist can travel as an intent extra. writeToParcel and createFromParcel must handle the
 * same fields in the same order and types.
 */
package dall.studio.Dall.Player.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A MediaStore artist. */
public class Artist implements Parcelable {
    public long id;
    public String name;
    public int songCount;
    public int albumCount;
    /** Sort key when one is set. */
    public String key;
    /** Image chosen in the artist editor (table artist_thumbnail). */
    public String imagePath;
    /** Image URL stored for the artist (table artist_image). */
    public String imageUrl;

    public Artist() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(songCount);
        dest.writeInt(albumCount);
        dest.writeString(key);
        dest.writeString(imagePath);
        dest.writeString(imageUrl);
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            Artist artist = new Artist();
            // Reads mirror the writes one for one; a field added out of step shifts every later
            // value and corrupts the restored artist.
            artist.id = in.readLong();
            artist.name = in.readString();
            artist.songCount = in.readInt();
            artist.albumCount = in.readInt();
            artist.key = in.readString();
            artist.imagePath = in.readString();
            artist.imageUrl = in.readString();
            return artist;
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
