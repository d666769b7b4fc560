package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Artist;

import java.lang.ref.WeakReference;

/**
 * Looks up an artist by MediaStore id in the background and hands it, or null, to
 * onArtistLoaded on the main thread.
 */
public abstract class ArtistPickerTask extends BackgroundTask<Void, Void, Artist> {
    public final WeakReference<Context> contextRef;
    public final long artistId;

    public ArtistPickerTask(Context context, long artistId, int priority) {
        super(priority);
        contextRef = new WeakReference<>(context);
        this.artistId = artistId;
    }

    public abstract void onArtistLoaded(Artist artist);

    public Context getContext() {
        return contextRef.get();
    }

    @Override
    public Artist runInBackground(Void... params) {
        Context context = getContext();
        return context == null ? null : MediaStoreQueries.getArtistById(context, artistId);
    }

    @Override
    public void onPostExecute(Artist artist) {
        onArtistLoaded(artist);
    }
}
