/*
 * Lists recently added songs from SmartPlaylistDao, showing the "no newly added" text when none
 * are returned.
 */
package dall.studio.Dall.Player.fragment;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.SmartPlaylistDao;
import unnamed.StringRes;

public class NewlyAddedFragment extends AbsSongFragment {
	@Override
	public List<Song> loadSongs() {
		// Returns an empty list when getActivity() is null.
		if (getActivity() != null) {
			return SmartPlaylistDao.getRecentlyAddedSongs(getActivity());
		} else {
			return new ArrayList<Song>();
		}
	}

	@Override
	public int getEmptyTextRes() {
		return StringRes.no_newly_added;
	}
}
