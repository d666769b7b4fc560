/*
 * Loads playlists in the background and hands them to a subclass. runInBackground builds the list,
 * and onPostExecute passes it to the abstract onPlaylistsLoaded.
 */
package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Playlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistLoadTask extends BackgroundTask<Void, Void, List<Playlist>> {
    /**
     * A weak reference, so the task does not keep the context alive; if the context has been
     * collected, runInBackground returns null.
     */
    public final WeakReference<Context> contextRef;

    /**
     * priority is passed unchanged to BackgroundTask.
     */
    public PlaylistLoadTask(Context context, int priority) {
        super(priority);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public List<Playlist> runInBackground(Void... voidArr) {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        List<Playlist> arrayList = new ArrayList<>();
        // Smart playlists come first, followed by PlaylistStore results. A context that is not a
        // DatabaseHelperProvider yields only the stored playlists.
        if (context instanceof DatabaseHelperProvider) {
            arrayList.addAll(SmartPlaylistDao.getSmartPlaylists(context, ((DatabaseHelperProvider) context).getDatabaseHelper()));
        }
        arrayList.addAll(PlaylistStore.queryPlaylists(context));
        return arrayList;
    }

    @Override
    public void onPostExecute(List<Playlist> list) {
        // A null result, as when the context was collected, becomes an empty list, so
        // onPlaylistsLoaded gets a list rather than null from here.
        onPlaylistsLoaded(list == null ? new ArrayList<>() : list);
    }

    public abstract void onPlaylistsLoaded(List<Playlist> list);
}
