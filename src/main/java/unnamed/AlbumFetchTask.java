package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;

/**
 * Looks up the album of a song in the background and hands it, with the song, to the callback on
 * the main thread.
 */
public class AlbumFetchTask extends BackgroundTask<Void, Void, Album> {
    public final WeakReference<Context> contextRef;
    public final Song song;
    public final AlbumCallback callback;

    public AlbumFetchTask(Context context, Song song, AlbumCallback callback, int priority) {
        super(priority);
        this.contextRef = new WeakReference<>(context);
        this.song = song;
        this.callback = callback;
    }

    @Override
    public Album runInBackground(Void... params) {
        Context context = contextRef.get();
        return context == null ? null : MediaStoreQueries.getAlbumOfSong(context, song);
    }

    @Override
    public void onPostExecute(Album album) {
        if (callback != null) {
            callback.onAlbumLoaded(album, song);
        }
    }
}
