/*
 * Holds a song folder's path and count, deriving the display name from the path. Only path and
 * songCount are parcelled; the name is rebuilt by the constructor on reading.
 */
package dall.studio.Dall.Player.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A folder holding songs; name is the last segment of the path. */
public class Folder implements Parcelable {
    public String path;
    public String name;
    public int songCount;

    public Folder(String path) {
        this.path = path;
        // Searching from length-2 skips a trailing slash: for "/music/rock/" the search starts at
        // index 10 and finds the slash at 6.
        int index = path.lastIndexOf('/', path.length() - 2);
        String name = index >= 0 ? path.substring(index + 1) : path;
        // Continuing the example, "rock/" loses its trailing slash and becomes "rock"; a path with
        // no slash keeps the whole path as its name.
        this.name = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /** The path as shown under the folder's name. */
    public String getDisplayPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(songCount);
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            Folder folder = new Folder(in.readString());
            folder.songCount = in.readInt();
            return folder;
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
