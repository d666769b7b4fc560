package dall.studio.Dall.Player.fragment;

import androidx.fragment.app.FragmentActivity;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.MediaStoreQueries;
import unnamed.AppUtils;
import unnamed.Analytics;

/**
 * Fragment to show all songs in your library
 */
public class SongFragment extends AbsSongFragment {

    @Override
    public void onSongsLoaded(List<Song> songs) {
        // Only a range label for the song count is logged, not the exact number.
        if (Analytics.shouldLog(getActivity(), "song size")) {
            Analytics.logEvent("media", "song size", AppUtils.getCountRangeLabel(songs.size()));
        }
    }

    @Override
    public List<Song> loadSongs() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return MediaStoreQueries.getAllSongs(activity, true);
        }
        // Returns an empty list rather than null when getActivity() is null, so callers can use the result
        // directly.
        return new ArrayList<>();
    }

}
