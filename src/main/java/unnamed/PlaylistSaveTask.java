/*
 * Background task that removes the given songs from a playlist through PlaylistStore. It copies
 * the song list so later changes by the caller don't reach the task. It holds the Context weakly,
 * so runInBackground passes null once that Context has been collected.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistSaveTask extends BackgroundTask<Void, Void, Void> {
    public final WeakReference<Context> contextRef;
    public Playlist playlist;
    public List<Song> songs;

    public PlaylistSaveTask(Context context, Playlist playlist, List<Song> list) {
        super(10);
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
        songs = new ArrayList<>(list);
    }

    @Override
    public Void runInBackground(Void... voidArr) {
        PlaylistStore.removeSongs(contextRef.get(), songs, playlist);
        return null;
    }
}
