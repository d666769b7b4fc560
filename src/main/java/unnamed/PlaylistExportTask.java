/*
 * Writes each given playlist to a text file on a background thread, one song path per line, then
 * reports the outcome on the result callback. doInBackground returns the output folder on success,
 * the caught Throwable on any failure, or null when the context is not a MusicActivity. onResult
 * shows an error for a Throwable and a toast with the folder path for a File. It shows nothing for
 * null or when the context is gone.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * A task to export playlists to files.
 *
 */
public class PlaylistExportTask extends ContextTask<Void, Object> {

    public final List<Playlist> playlists;

    public PlaylistExportTask(MusicActivity context, List<Playlist> playlists) {
        super(context);
        this.playlists = playlists;
    }

    @Override
    public void onResult(Object result) {
        Context context = getContext();
        if (context != null) {

            // Report the failure or the location of the exported files
            if (result instanceof Throwable) {
                AppUtils.showErrorRes(context,
                        R.string.operation_failed, (Throwable)result, false);
            } else if (result instanceof File) {
                Toast.makeText(context, getContext().getString(R.string.success)+ "\n\n" + getContext().getString(R.string.storage_location) + "\n" +((File)result).getAbsolutePath(),Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Object doInBackground(Void... params) {

        File appMusicFolder, playlistFolder;
        BufferedWriter w = null;

        try {
            Context baseContext = getContext();
            if (!(baseContext instanceof MusicActivity)) return null;
            MusicActivity context = (MusicActivity) baseContext;


                // From API level R, files go to Music/acme/playlists on shared external storage;
                // earlier levels use the app's own external files directory.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    File r = new File(Environment.getExternalStorageDirectory(), "Music");
                    appMusicFolder = new File(r.getPath()+"/acme");
                    playlistFolder = new File(appMusicFolder, "playlists");

                }else {
                    File musicFolder = context.getExternalFilesDir(null);
                    playlistFolder = new File(musicFolder, "playlists");
                }

                if (!playlistFolder.exists()) {
                    playlistFolder.mkdirs();
                }


                for (Playlist playlist : playlists) {
                    // Characters not allowed in file names are stripped and the local id appended;
                    // for example, "Rock/Pop?" with id 5 becomes "RockPop_5.txt", and distinct ids
                    // keep same-named playlists apart.
                    String fileName = playlist.name.replaceAll("[\\\\|/:<>\"?*]", "");
                    fileName += "_" + playlist.localId + ".txt";

                    File playlistFile = new File(playlistFolder, fileName);
                    if (!playlistFile.exists()) {
                        playlistFile.createNewFile();
                    }

                    // Close the writer of the previous playlist
                    StorageUtils.closeQuietly(w);

                    // FileWriter replaces any existing content, so re-exporting overwrites the
                    // file; the finally block closes the last writer opened.
                    w = new BufferedWriter(new FileWriter(playlistFile));

                    List<Song> songs = PlaylistStore.getPlaylistTracks(context, playlist);
                    for (Song song : songs) {
                        w.write(song.path);
                        w.newLine();
                    }
                }

            return playlistFolder;

        } catch (Throwable e) {

            // A failure stops the loop; files already written stay on disk, and the Throwable
            // becomes the result passed to onResult.
            return e;
        } finally {
            StorageUtils.closeQuietly(w);
        }
    }
}
