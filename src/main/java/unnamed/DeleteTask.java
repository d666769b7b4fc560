/*
 * Deletes songs on a background thread in two steps: first each song's file on disk, then the
 * subclass's deleteInBackground with a ContentResolver. The outcome reaches the caller only
 * through onDeleteFinished on the main thread.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Deletes the songs' files, then lets the caller remove the MediaStore rows in
 * deleteInBackground; onDeleteFinished runs on the main thread afterwards.
 */
public abstract class DeleteTask extends AsyncTask<Void, Void, Void> {
    public final WeakReference<Context> contextRef;
    public final List<Song> songs;

    public DeleteTask(Context context, List<Song> songs) {
        contextRef = new WeakReference<>(context);
        this.songs = songs;
    }

    public abstract void deleteInBackground(ContentResolver resolver);

    public void onDeleteFinished(Void result) {
    }

    @Override
    public Void doInBackground(Void... params) {
        for (Song song : songs) {
            // Songs without a path are skipped. A failed delete is logged and the loop goes on, so
            // one undeletable file stops neither the other files nor the resolver step.
            if (song.path != null && !new File(song.path).delete()) {
                Logger2.error("Cannot delete " + song.path);
            }
        }
        Context context = contextRef.get();
        // The context is held weakly; once it has been collected, deleteInBackground receives null
        // and must cope with it.
        deleteInBackground(context == null ? null : context.getContentResolver());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        onDeleteFinished(result);
    }
}
