/*
 * Lists the most-played songs, read through SmartPlaylistDao with a PlayerDatabaseHelper that
 * onCreate opens and onDestroy closes.
 */
package dall.studio.Dall.Player.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlayerDatabaseHelper;
import unnamed.SmartPlaylistDao;
import unnamed.StringRes;

public class MostPlayedFragment extends AbsSongFragment {
	/**
	 * Valid between onCreate and onDestroy; loadSongs passes it to the DAO together with the
	 * activity's content resolver.
	 */
	public SQLiteOpenHelper historyHelper;

	@Override
	public List<Song> loadSongs() {
		if (getActivity() != null) {
			// Without an activity an empty list is returned, so the empty text is shown.
			return SmartPlaylistDao.getMostPlayedSongs(getActivity().getContentResolver(), historyHelper);
		} else {
			return new ArrayList<Song>();
		}
	}

	@Override
	public int getEmptyTextRes() {
		return StringRes.no_history;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		historyHelper = new PlayerDatabaseHelper(getActivity());
	}

	@Override
	public void onDestroy() {
		// Closes the helper before super.onDestroy(); null when n0 never ran.
		if (historyHelper != null) {
			historyHelper.close();
		}
		super.onDestroy();
	}
}
