package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Genre;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Background task for loading all genres.
 */
public abstract class GenreLoadTask extends BackgroundTask<Void, Void, List<Genre>> {
    /**
     * A weak reference, so a pending task does not keep its context alive.
     */
    public final WeakReference<Context> contextRef;

    public GenreLoadTask(Context context, int priority) {
        super(priority);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public List<Genre> runInBackground(Void... params) {
        Context context = this.contextRef.get();
        // The context was collected before the task ran. onPostExecute turns this null into an
        // empty list.
        if (context == null) {
            return null;
        }
        return MediaStoreQueries.getAllGenres(context, this);
    }

    @Override
    public void onPostExecute(List<Genre> result) {
        // onGenresLoaded never sees null, whether the context was gone or the query returned null.
        if (result == null) {
            result = new ArrayList<>();
        }
        this.onGenresLoaded(result);
    }

    /**
     * Called when the task has finished and the result is available.
     *
     * @param genreList the loaded genres; never null but may be empty.
     */
    public abstract void onGenresLoaded(List<Genre> genreList);
}
