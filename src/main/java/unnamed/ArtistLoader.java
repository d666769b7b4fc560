/*
 * Queries every library artist through MediaStoreQueries.getAllArtists off the main thread and
 * passes the list to onArtistsLoaded on the main thread. The weakly held context means a task
 * outliving its screen yields null, and the callback is then skipped.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Artist;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads every artist of the library in the background and hands the list to onArtistsLoaded.
 */
public abstract class ArtistLoader extends BackgroundTask<Void, Void, List<Artist>> {
    public final WeakReference<Context> contextRef;

    public ArtistLoader(Context context, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public List<Artist> runInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) return null;
        return MediaStoreQueries.getAllArtists(context);
    }

    public abstract void onArtistsLoaded(List<Artist> result);

    @Override
    public final void onPostExecute(List<Artist> result) {
        // Null only means the context was gone, so onArtistsLoaded never sees null.
        if (result != null) {
            onArtistsLoaded(result);
        }
    }
}
