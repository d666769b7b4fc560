/*
 * Fetches a playlist's songs in a background task at the given priority and delivers them to the
 * subclass's onSongsLoaded. Smart playlists are resolved by their type through SmartPlaylistDao;
 * the others are read from PlaylistStore.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads a playlist's songs (smart playlists included) in the background and hands them to onSongsLoaded.
 */
public abstract class PlaylistSongsLoader extends BackgroundTask<Void, Void, List<Song>> {
    public final Playlist playlist;
    public final WeakReference<Context> contextRef;

    public PlaylistSongsLoader(Context context, Playlist playlist, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
    }

    @Override
    public final List<Song> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // A collected context yields null, which onPostExecute treats as nothing to deliver.
        if (context == null) return null;
        return playlist instanceof SmartPlaylist ? SmartPlaylistDao.getSmartPlaylistSongs(context, ((SmartPlaylist) playlist).type)
                : PlaylistStore.getPlaylistTracks(context, playlist);
    }

    public abstract void onSongsLoaded(List<Song> songs);

    @Override
    public final void onPostExecute(List<Song> result) {
        // onSongsLoaded is never called with null, so subclasses need no null check; an empty list
        // is still delivered.
        if (result != null) {
            onSongsLoaded(result);
        }
    }
}
