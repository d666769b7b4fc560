/*
 * Loads the album list off the main thread for a subclass to consume. runInBackground yields null
 * once the context is collected, and onPostExecute forwards only non-null lists, so subclasses
 * implement onAlbumsLoaded without a null check.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Album;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads every album of the library in the background and hands the list to onAlbumsLoaded.
 */
public abstract class AlbumLoader extends BackgroundTask<Void, Void, List<Album>> {
    public final WeakReference<Context> contextRef;

    public AlbumLoader(Context context, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public List<Album> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // The weak reference may be cleared while the task waits in the pool.
        if (context == null) return null;
        return MediaStoreQueries.getAllAlbums(context);
    }

    public abstract void onAlbumsLoaded(List<Album> result);

    @Override
    public final void onPostExecute(List<Album> result) {
        if (result != null) {
            onAlbumsLoaded(result);
        }
    }
}
