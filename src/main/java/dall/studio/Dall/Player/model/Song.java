package dall.studio.Dall.Player.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track: a MediaStore row (id >= 0), or a file or URI opened from outside the library
 * (id -1, uri set).
 */
public class Song implements Parcelable {
    public long id = -1;
    public String title;
    public String artist;
    public String album;
    public long artistId;
    public long albumId;
    public long duration;
    public String path;
    /** Last change of the file, seconds (MediaStore DATE_MODIFIED). */
    public long dateModified;
    /** Set for songs opened by URI. */
    public Uri uri;

    public Song() {
    }

    public Song copy() {
        Song song = new Song();
        song.id = id;
        song.title = title;
        song.artist = artist;
        song.album = album;
        song.artistId = artistId;
        song.albumId = albumId;
        song.duration = duration;
        song.path = path;
        song.dateModified = dateModified;
        song.uri = uri;
        return song;
    }

    /** True for songs of the MediaStore library. */
    public boolean isInLibrary() {
        return id >= 0;
    }

    /** True when the song is a readable local file, so its tags can be read. */
    public boolean canReadTags() {
        return path != null && new File(path).canRead();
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
        dest.writeString(album);
        dest.writeLong(artistId);
        dest.writeLong(albumId);
        dest.writeLong(duration);
        dest.writeString(path);
        dest.writeLong(dateModified);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            Song song = new Song();
            song.id = in.readLong();
            song.title = in.readString();
            song.artist = in.readString();
            song.album = in.readString();
            song.artistId = in.readLong();
            song.albumId = in.readLong();
            song.duration = in.readLong();
            song.path = in.readString();
            song.dateModified = in.readLong();
            song.uri = in.readParcelable(Uri.class.getClassLoader());
            return song;
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
