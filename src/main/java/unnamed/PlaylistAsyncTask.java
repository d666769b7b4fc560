/*
 * Deletes one playlist through PlaylistStore in the background, then notifies a TaskCallback.
 * Context and callback are held only through weak references, so the task does not keep them
 * reachable.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Playlist;

import java.lang.ref.WeakReference;

public class PlaylistAsyncTask extends BackgroundTask<Void, Void, Void> {

    public Playlist playlist;
    public final WeakReference<Context> contextRef;
    public WeakReference<TaskCallback> listenerRef;

    public PlaylistAsyncTask(Context paramContext, Playlist paramPlaylist, TaskCallback paramListener) {
        super(9);
        this.contextRef = new WeakReference<>(paramContext);
        this.playlist = paramPlaylist;
        this.listenerRef = new WeakReference<>(paramListener);
    }

    @Override
    public Void runInBackground(Void... paramVarArgs) {
        // If the context has already been collected, deletePlaylist receives null.
        PlaylistStore.deletePlaylist(this.contextRef.get(), this.playlist);
        return null;
    }

    @Override
    public void onPostExecute(Void paramVoid) {
        // The callback is skipped when it has been collected or was null from the start.
        if (this.listenerRef.get() != null) {
            this.listenerRef.get().onComplete();
        }
    }
}
