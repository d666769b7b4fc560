/*
 * Adds the songs to the playlist off the main thread through PlaylistStore.addSongs, at thread
 * priority 9, then on the main thread shows a toast with the count added, or an error toast. The
 * context and listener are held weakly, and the listener is told only when at least one song was
 * added.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

public class AddToPlaylistTask extends BackgroundTask<Void, Void, Integer> {

    public final WeakReference<Context> contextRef;
    public Playlist playlist;
    public List<Song> songs;
    public final WeakReference<TaskCallback> listenerRef;

    public AddToPlaylistTask(Context context, Playlist playlist, List<Song> songs, TaskCallback listener) {
        super(9);
        contextRef = new WeakReference<>(context);
        this.playlist = playlist;
        this.songs = songs;
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public Integer runInBackground(Void... params) {
        return PlaylistStore.addSongs(contextRef.get(), songs, playlist);
    }

    @Override
    public void onPostExecute(Integer count) {
        // If the context was collected before the task finished, neither toast nor callback
        // happens.
        if (contextRef.get() == null)
            return;

        // A null or zero count counts as a failure and gets the error toast.
        if (count != null && count > 0) {
            String message = PluralStrings.addToPlaylistText(contextRef.get().getResources(), count, playlist.name);
            Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();

            if (listenerRef.get() != null) {
                listenerRef.get().onComplete();
            }
        } else {
            Toast.makeText(contextRef.get(), StringRes.playlist_create_error, Toast.LENGTH_LONG).show();
        }
    }

}
