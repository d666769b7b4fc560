/*
 * Runs MediaStoreQueries.getGenreSongs for one genre in runInBackground, and onPostExecute passes
 * any non-null result to the subclass's onSongsLoaded. The context is held only weakly, so if it
 * is collected first, the query is skipped, null comes back and the callback never fires.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads a genre's songs in the background and hands them to onSongsLoaded.
 */
public abstract class GenreSongsLoader extends BackgroundTask<Void, Void, List<Song>> {
    public final Genre genre;
    public final WeakReference<Context> contextRef;

    public GenreSongsLoader(Context context, Genre genre, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
        this.genre = genre;
    }

    @Override
    public final List<Song> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // A collected context yields null here, which onPostExecute treats as nothing to deliver.
        if (context == null) return null;
        return MediaStoreQueries.getGenreSongs(context, genre);
    }

    public abstract void onSongsLoaded(List<Song> songs);

    @Override
    public final void onPostExecute(List<Song> result) {
        if (result != null) {
            onSongsLoaded(result);
        }
    }
}
