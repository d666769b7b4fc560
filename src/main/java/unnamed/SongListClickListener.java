/*
 * Click handler that plays a whole song list starting at one chosen song. It resolves the activity
 * from the clicked view's context and passes it, with the list and the song, to
 * PlaybackQueueHelper.playFrom.
 */
package unnamed;

import android.view.View;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

/**
 * Plays the whole list, starting at the clicked song.
 */
public class SongListClickListener implements View.OnClickListener {
    public final Song song;
    public final List<Song> songs;

    public SongListClickListener(Song song, List<Song> songs) {
        this.song = song;
        this.songs = songs;
    }

    @Override
    public void onClick(View v) {
        PlaybackQueueHelper.playFrom(AppUtils.getActivity(v.getContext()), songs, song);
    }
}
