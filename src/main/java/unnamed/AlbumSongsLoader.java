/*
 * Queries one album's songs off the main thread through MediaStoreQueries.getAlbumSongs and passes
 * them to the subclass's onSongsLoaded on the main thread. The context is held through a weak
 * reference, so a task that outlives its screen produces null and the callback is skipped.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads an album's songs in track order in the background and hands them to onSongsLoaded.
 */
public abstract class AlbumSongsLoader extends BackgroundTask<Void, Void, List<Song>> {
    public final Album album;
    public final WeakReference<Context> contextRef;

    public AlbumSongsLoader(Context context, Album album, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
        this.album = album;
    }

    @Override
    public final List<Song> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // The context was collected, so there is nothing to query with; returning null signals
        // that to onPostExecute.
        if (context == null) return null;
        return MediaStoreQueries.getAlbumSongs(context, album, 1, true);
    }

    public abstract void onSongsLoaded(List<Song> songs);

    @Override
    public final void onPostExecute(List<Song> result) {
        // Null only comes from a lost context, so subclasses never receive a null list.
        if (result != null) {
            onSongsLoaded(result);
        }
    }
}
