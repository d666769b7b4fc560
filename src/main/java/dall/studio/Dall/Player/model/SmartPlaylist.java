/*
 * Adds a type number to a Playlist and parcels it ahead of the inherited fields.
 */
package dall.studio.Dall.Player.model;

import android.os.Parcel;

/** A playlist the app computes: 0 favorites, 1 most played, 2 recently played, 3 newly added. */
public class SmartPlaylist extends Playlist {
    public int type;

    public SmartPlaylist(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type goes first so createFromParcel can read it for the constructor before
        // readFromParcel consumes the base Playlist fields in order.
        dest.writeInt(type);
        super.writeToParcel(dest, flags);
    }

    public static final Creator<SmartPlaylist> CREATOR = new Creator<SmartPlaylist>() {
        @Override
        public SmartPlaylist createFromParcel(Parcel in) {
            SmartPlaylist playlist = new SmartPlaylist(in.readInt());
            playlist.readFromParcel(in);
            return playlist;
        }

        @Override
        public SmartPlaylist[] newArray(int size) {
            return new SmartPlaylist[size];
        }
    };
}
