/*
 * Restores playlists from backup text files, with the same task class running two passes. Built
 * without entries, it reads every ".txt" file in the playlist folder into PlaylistEntry objects
 * and shows them in a picker dialog. The entries the user picks start a second task, which creates
 * one playlist per entry and fills it with the songs MediaStore still knows, in file order.
 * doInBackground returns either a list or a Throwable. onResult then shows an error, the picker or
 * a success toast, depending on that type and on whether entries is null.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Restores playlists from the files PlaylistExportTask writes. Made with the context alone it
 * reads the backup folder and offers the files in PlaylistPickerDialog3; the entries chosen there
 * are restored by a second task, which creates each playlist and adds the songs still in
 * MediaStore, in the file's order.
 */
public class PlaylistRestoreTask extends ContextTask<Void, Object> {
    /**
     * Null marks the listing pass and a non-null list marks the restore pass; doInBackground and
     * onResult both branch on this test.
     */
    public final List<PlaylistEntry> entries;

    public PlaylistRestoreTask(Context context) {
        this(context, null);
    }

    public PlaylistRestoreTask(Context context, List<PlaylistEntry> entries) {
        super(context);
        this.entries = entries;
    }

    /**
     * The folder PlaylistExportTask writes to.
     */
    public static File getPlaylistFolder(Context context) {
        // On Android 11 (API R) and later the folder lies under shared external storage; on
        // earlier versions it is in the app-specific external files directory. Both end in
        // "playlists".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File(new File(Environment.getExternalStorageDirectory(), "Music/acme"), "playlists");
        }
        return new File(context.getExternalFilesDir(null), "playlists");
    }

    /**
     * One entry per "name_id.txt" file, one song path per line.
     */
    public static List<PlaylistEntry> readEntries(File folder) throws Exception {
        List<PlaylistEntry> list = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list
        // rather than an error.
        if (files == null) {
            return list;
        }
        // Sorting the files by path keeps the entries in file-name order for the picker.
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.endsWith(".txt")) {
                continue;
            }
            PlaylistEntry entry = new PlaylistEntry();
            // Drops ".txt", then a trailing underscore with an optional minus sign and digits. For
            // example, "Road_Trip_-42.txt" gives "Road_Trip" and "Mix_7.txt" gives "Mix", while
            // "Mix.txt" stays "Mix". A name that itself ends in underscore and digits loses them
            // too.
            entry.name = fileName.substring(0, fileName.length() - 4).replaceFirst("_-?\\d+$", "");
            entry.timestamp = file.lastModified();
            entry.songs = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are skipped, so they never become song paths.
                    if (line.length() > 0) {
                        entry.songs.add(line);
                    }
                }
            } finally {
                StorageUtils.closeQuietly(reader);
            }
            list.add(entry);
        }
        return list;
    }

    @Override
    public Object doInBackground(Void... params) {
        Context context = getContext();
        // Without a context there is nothing to read or write; onResult ignores the null result.
        if (context == null) {
            return null;
        }
        try {
            // Listing pass: the parsed entries go back to onResult, which opens the picker.
            if (entries == null) {
                return readEntries(getPlaylistFolder(context));
            }
            for (PlaylistEntry entry : entries) {
                Playlist playlist = PlaylistStore.createPlaylist(context, entry.name);
                if (playlist == null) {
                    // The error is returned rather than thrown so that onResult can show it;
                    // playlists already created for earlier entries stay in place.
                    return new IllegalStateException("Cannot create playlist " + entry.name);
                }
                // MediaStore answers in title order, so the songs are put back in the file's order.
                Map<String, Song> found = new HashMap<>();
                // The paths are queried as a set, so duplicate lines are looked up once. Paths
                // MediaStore no longer has are absent from found and get dropped below, while a
                // path listed twice is still added twice.
                for (Song song : MediaStoreQueries.getSongsByPaths(context.getContentResolver(), new HashSet<>(entry.songs))) {
                    found.put(song.path, song);
                }
                List<Song> songs = new ArrayList<>();
                for (String path : entry.songs) {
                    Song song = found.get(path);
                    if (song != null) {
                        songs.add(song);
                    }
                }
                PlaylistStore.addSongs(context, songs, playlist);
            }
            // Returning the non-null entries list is what onResult reads as success.
            return entries;
        } catch (Throwable e) {
            // Any failure, including one from readEntries in the listing pass, becomes the result
            // and is reported by onResult.
            return e;
        }
    }

    @Override
    public void onResult(Object result) {
        final Context context = getContext();
        // A null result means the context was gone during the background work, so there is nothing
        // to report.
        if (context == null || result == null) {
            return;
        }
        if (result instanceof Throwable) {
            AppUtils.showErrorRes(context, StringRes.operation_failed, (Throwable) result, false);
        } else if (entries == null) {
            // The cast holds because, in the listing pass, doInBackground returns only
            // readEntries' list or a Throwable, and the Throwable case is handled above.
            new PlaylistPickerDialog3(context, (List<PlaylistEntry>) result) {
                @Override
                public void onPlaylistsChosen(ArrayList<PlaylistEntry> chosen) {
                    // An empty selection starts no restore task.
                    if (!chosen.isEmpty()) {
                        new PlaylistRestoreTask(context, chosen).executeOnExecutor(ThreadPools.EXECUTOR);
                    }
                }
            }.show();
        } else {
            Toast.makeText(context, StringRes.success, Toast.LENGTH_LONG).show();
            // A host screen that implements Refreshable reloads so the restored playlists appear.
            if (context instanceof Refreshable) {
                ((Refreshable) context).refresh();
            }
        }
    }
}
