/*
 * Lists recently played songs by reading them through SmartPlaylistDao with a
 * PlayerDatabaseHelper. The helper is opened in onCreate and closed in onDestroy, so loadSongs
 * must run between those calls. When the fragment is detached, loadSongs returns an empty list
 * instead.
 */
package dall.studio.Dall.Player.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlayerDatabaseHelper;
import unnamed.SmartPlaylistDao;
import unnamed.StringIds;

public class RecentPlayedFragment extends AbsSongFragment {

	public SQLiteOpenHelper dbHelper;

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		dbHelper = new PlayerDatabaseHelper(getActivity());
	}

	@Override public void onDestroy() {
		// The null check covers a destroy that happens without onCreate having set the helper.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}

	@Override public List<Song> loadSongs() {
		return getActivity() != null
				? SmartPlaylistDao.getRecentlyPlayedSongs(getActivity().getContentResolver(), dbHelper)
				: new ArrayList<Song>();
	}

	@Override public int getEmptyTextRes() {
		return StringIds.no_history;
	}
}
