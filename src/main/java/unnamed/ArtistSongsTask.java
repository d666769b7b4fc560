/*
 * Loads one artist's songs off the main thread through MediaStoreQueries and passes them to the
 * subclass's onSongsLoaded. The context is held only weakly, so a task that outlives its screen
 * returns null and the callback is skipped.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ArtistSongsTask extends BackgroundTask<Void, Void, List<Song>> {
    public final Artist artist;
    public final WeakReference<Context> contextRef;

    public ArtistSongsTask(Context context, Artist artist, int taskId) {
        super(taskId);
        contextRef = new WeakReference<>(context);
        this.artist = artist;
    }

    @Override
    public final List<Song> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // A cleared reference ends the work early, and onPostExecute then sees null.
        if (context == null) return null;
        return MediaStoreQueries.getArtistSongs(context, artist);
    }

    public abstract void onSongsLoaded(List<Song> songs);

    @Override
    public final void onPostExecute(List<Song> result) {
        if (result != null) {
            onSongsLoaded(result);
        }
    }
}
