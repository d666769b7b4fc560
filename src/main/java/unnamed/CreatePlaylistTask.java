package unnamed;

import android.content.Context;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

/**
 * Creates a playlist with the given name, then adds the songs as AddToPlaylistTask does, with its
 * toasts.
 */
public class CreatePlaylistTask extends AddToPlaylistTask {
    public final String name;

    public CreatePlaylistTask(Context context, String name, List<Song> songs) {
        super(context, null, songs, null);
        this.name = name;
    }

    @Override
    public Integer runInBackground(Void... params) {
        playlist = PlaylistStore.createPlaylist(contextRef.get(), name);
        // A playlist that could not be created counts as nothing added, which shows the error.
        return playlist == null ? 0 : super.runInBackground(params);
    }
}
