package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a drag reorder: songs is the list in its new order, from and to the positions moved.
 */
public class MoveSongTask extends AsyncTask<Void, Void, Void> {
    public final WeakReference<Context> contextRef;
    public final Playlist playlist;
    public final List<Song> songs;
    public final int from;
    public final int to;

    public MoveSongTask(Context context, Playlist playlist, List<Song> songs, int from, int to) {
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
        // A copy, so a later drag on the screen's list does not change what is stored here.
        this.songs = new ArrayList<>(songs);
        this.from = from;
        this.to = to;
    }

    @Override
    public Void doInBackground(Void... params) {
        PlaylistStore.moveSong(contextRef.get(), playlist, songs, from, to);
        return null;
    }
}
