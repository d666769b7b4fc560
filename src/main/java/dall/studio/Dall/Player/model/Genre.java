/*
 * Carries one merged genre with its counts through a Parcel. The id set travels as a single
 * string, written with IdCodec.toString and read back with IdCodec.decode, so the round trip
 * depends on decode accepting exactly what toString produces.
 */
package dall.studio.Dall.Player.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.IdCodec;

/** A genre: the MediaStore genre rows whose names match, merged under one name. */
public class Genre implements Parcelable {
    /** MediaStore ids of the merged genre rows. */
    public IdCodec ids = new IdCodec();
    public String name;
    public int songCount;
    public int albumCount;

    public Genre() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ids.toString());
        dest.writeString(name);
        dest.writeInt(songCount);
        dest.writeInt(albumCount);
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            Genre genre = new Genre();
            // Replaces the empty IdCodec that the field initializer created.
            genre.ids = IdCodec.decode(in.readString());
            genre.name = in.readString();
            genre.songCount = in.readInt();
            genre.albumCount = in.readInt();
            return genre;
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
