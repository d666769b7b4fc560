/*
 * Runs the library's folder query as a BackgroundTask at the given priority and passes the
 * resulting list to the subclass once it is done.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Folder;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads every folder of the library in the background and hands the list to onFoldersLoaded.
 */
public abstract class FolderLoader extends BackgroundTask<Void, Void, List<Folder>> {
    public final WeakReference<Context> contextRef;

    public FolderLoader(Context context, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public List<Folder> runInBackground(Void... voids) {
        Context context = contextRef.get();
        // The context is held weakly; once it is gone the query is skipped and null is returned.
        if (context == null) return null;
        return MediaStoreQueries.getAllFolders(context);
    }

    public abstract void onFoldersLoaded(List<Folder> result);

    @Override
    public final void onPostExecute(List<Folder> result) {
        // A null result is never passed on, so onFoldersLoaded can always rely on a list.
        if (result != null) {
            onFoldersLoaded(result);
        }
    }
}
