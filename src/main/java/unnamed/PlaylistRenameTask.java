/*
 * Renames one playlist off the main thread, then notifies an optional callback on the main thread.
 * The context is held weakly so a pending task does not keep a closed screen alive, and the rename
 * itself is left to PlaylistStore.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import dall.studio.Dall.Player.model.Playlist;

import java.lang.ref.WeakReference;

/**
 * Renames a playlist on a background thread, then tells the listener.
 */
public class PlaylistRenameTask extends AsyncTask<Void, Void, Void> {
    public final WeakReference<Context> contextRef;
    public final Playlist playlist;
    public final String name;
    public final TaskCallback listener;

    public PlaylistRenameTask(Context context, Playlist playlist, String name, TaskCallback listener) {
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
        this.name = name;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... params) {
        // Passes whatever the weak reference still holds, which is null once the context has been
        // collected.
        PlaylistStore.renamePlaylist(contextRef.get(), playlist, name);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // The callback is optional; doInBackground reports no outcome, so onComplete runs whenever
        // the task completes.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
