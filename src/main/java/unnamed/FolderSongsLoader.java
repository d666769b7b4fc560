/*
 * Queries one folder's songs as a BackgroundTask at a given priority, keeping the folder and the
 * recursive flag for the query and passing the result to the subclass.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads a folder's songs (with its subfolders when recursive) in the background and hands them to onSongsLoaded.
 */
public abstract class FolderSongsLoader extends BackgroundTask<Void, Void, List<Song>> {
    public final Folder folder;
    public final boolean recursive;
    public final WeakReference<Context> contextRef;

    public FolderSongsLoader(Context context, Folder folder, int priority, boolean recursive) {
        super(priority);
        contextRef = new WeakReference<>(context);
        this.folder = folder;
        this.recursive = recursive;
    }

    /**
     * runInBackground and onPostExecute are final, so subclasses can only shape delivery through
     * onSongsLoaded.
     */
    @Override
    public final List<Song> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // With a collected context no query runs and null is returned.
        if (context == null) return null;
        return MediaStoreQueries.getFolderSongs(context, folder, recursive);
    }

    public abstract void onSongsLoaded(List<Song> songs);

    @Override
    public final void onPostExecute(List<Song> result) {
        // Only a non-null list reaches onSongsLoaded; an empty list is still delivered.
        if (result != null) {
            onSongsLoaded(result);
        }
    }
}
