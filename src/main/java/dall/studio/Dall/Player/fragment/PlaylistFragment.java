/*
 * Shows the device's playlists in a list with an empty-state message and a fast scroller, and
 * offers actions on each playlist through a popup menu. onCreateView builds the views. On first
 * resume, onResume either queries the store on the main thread or hands off to refresh, which
 * loads on a background task. The shared adapter field decides whether a result creates a new
 * PlaylistAdapter or replaces the items of the existing one. Each bound row gets two listeners:
 * one opens PlaylistActivity, the other shows the action menu. The menu's actions load songs or
 * run tasks on ThreadPools.EXECUTOR, and rename, delete and add-to-playlist call refresh when they
 * finish.
 */
package dall.studio.Dall.Player.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.PlaylistActivity;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;
import dall.studio.Dall.Player.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.AttrIds;
import unnamed.BackgroundTask;
import unnamed.ThemeUtils2;
import unnamed.Analytics;
import unnamed.BaseViewHolder;
import unnamed.Comparators;
import unnamed.DrawableIds;
import unnamed.ThreadPools;
import unnamed.PluralStrings;
import unnamed.ViewIds;
import unnamed.TextInputDialog;
import unnamed.ThemeTints;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.MenuIds;
import unnamed.MessageDialog;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaylistAsyncTask;
import unnamed.PlaylistPickerDialog2;
import unnamed.PlaylistRenameTask;
import unnamed.PlaylistSongsLoader;
import unnamed.PlaylistStore;
import unnamed.Refreshable;
import unnamed.BaseListAdapter;
import unnamed.StringIds;
import unnamed.TaskCallback;
import unnamed.ThemedFragment;
import unnamed.TintTouchListener;

public class PlaylistFragment extends ThemedFragment implements Refreshable {

public TextView emptyView;
public PlaylistAdapter adapter;
public RecyclerView recyclerView;
/**
 * The latest load started by refresh, kept so that a later refresh can cancel it while it is still
 * pending or running.
 */
public AsyncTask<Void, Void, List<Playlist>> loadTask;

/**
 * Reloads when the page becomes visible, but only once an adapter exists; before that, the first
 * load belongs to onResume.
 */
@Override public void setUserVisibleHint(boolean visible) {
	super.setUserVisibleHint(visible);
	if (visible && adapter != null) refresh();
}

@Override public void onResume() {
	super.onResume();
	// A null recyclerView means onCreateView has not run yet, so there is nothing to fill.
	if (recyclerView == null) return;
	if (adapter == null) {
		// When canCloseFragment holds, the first load queries the store on the main thread so the
		// list is filled at once; otherwise it goes through the background path in refresh.
		if (AppUtils.canCloseFragment(this)) {
			if (Logger2.enabled) Logger2.debug("Sync loading fragment: " + PlaylistFragment.class.getSimpleName());
			final List<Playlist> items = PlaylistStore.queryPlaylists(getActivity());
			if (Analytics.shouldLog(getActivity(), "playlist size")) {
				Analytics.logEvent("media", "playlist size", Integer.toString(items.size()));
			}
			adapter = new PlaylistAdapter(items);
			recyclerView.setAdapter(adapter);
			updateEmptyView();
		} else {
			refresh();
		}
	} else {
		// After the first load, a resume reloads only when canCloseFragment holds.
		if (AppUtils.canCloseFragment(this)) {
			refresh();
		}
	}
}

public final void updateEmptyView() {
	// While no adapter is set the empty view stays invisible, so the message does not appear
	// before the first load has delivered anything.
	emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
}

@Override public void refresh() {
	// Cancelling an unfinished earlier load keeps two loads from both writing to the adapter; a
	// cancelled AsyncTask does not reach onPostExecute.
	if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
		loadTask.cancel(true);
	}
	// A different value is passed to BackgroundTask for the first load than for a reload.
	loadTask = new BackgroundTask<Void, Void, List<Playlist>>(adapter == null ? 10 : 11) {
		@Override public List<Playlist> runInBackground(Void... params) {
			// Returning null means there is nothing to apply, and onPostExecute returns early on
			// null.
			if (getActivity() == null) return null;
			final List<Playlist> queried = PlaylistStore.queryPlaylists(getActivity());
			// When the fresh query equals the adapter's current items, null is returned, so an
			// unchanged reload skips notifyDataSetChanged.
			if (adapter != null && Comparators.playlistListsEqual(queried, adapter.getItems())) return null;
			return queried;
		}

		@Override public void onPostExecute(List<Playlist> result) {
			if (result == null) return;
			// By the time the load finishes, the fragment may be detached or its activity
			// finishing, and its views must not be touched then.
			if (getActivity() == null || getActivity().isFinishing() || !isAdded()) return;
			try {
				// The adapter is still null here when the first load went through refresh instead
				// of the synchronous path in onResume.
				if (adapter == null) {
					if (recyclerView == null) return;
					if (Analytics.shouldLog(getActivity(), "playlist size")) {
						Analytics.logEvent("media", "playlist size", Integer.toString(result.size()));
					}
					adapter = new PlaylistAdapter(result);
					recyclerView.setAdapter(adapter);
					updateEmptyView();
				} else {
					adapter.setItems(result);
					adapter.notifyDataSetChanged();
					updateEmptyView();
				}
			} catch (Throwable e) {
				Logger2.logError(e);
			}
		}
	}.executeOnExecutor(ThreadPools.EXECUTOR);
	if (Logger2.enabled) Logger2.debug("Async loading fragment: " + PlaylistFragment.class.getSimpleName());
}

@SuppressLint("SetTextI18n")
@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	final View view = inflater.inflate(LayoutIds.recycler, container, false);
	recyclerView = view.findViewById(ViewIds.recycler_view);
	recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
	emptyView = view.findViewById(ViewIds.empty_view);
	// The empty message is the title and the description joined on two lines.
	emptyView.setText(getString(StringIds.no_playlists) + "\n" + getString(StringIds.no_playlists_desc));
	final FastScroller fastScroller = view.findViewById(ViewIds.fast_scroller);
	// Attaches the fast scroller to this list.
	fastScroller.setRecyclerView(recyclerView);
	return view;
}

/**
 * Shows the playlist popup menu on click or long click of the menu button.
 */
public class PlaylistMenuHandler implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

	public final Playlist playlist;
	/**
	 * The anchor view is held weakly, so a stored handler does not keep the view alive; if the
	 * view has been collected, onClick anchors the menu on the clicked view instead.
	 */
	public final WeakReference<View> viewRef;

	public PlaylistMenuHandler(final Playlist playlist, final View view) {
		this.playlist = playlist;
		this.viewRef = new WeakReference<>(view);
	}

	@Override public void onClick(View v) {
		try {
			final PopupMenu popupMenu = ThemeTints.createPopupMenu(viewRef.get() != null ? viewRef.get() : v);
			popupMenu.inflate(MenuIds.playlist_menu);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		} catch (Throwable e) {
			Logger2.logError(e);
		}
	}

	@Override public boolean onLongClick(View v) {
		// A long click opens the same menu and returns true to consume the event.
		this.onClick(v);
		return true;
	}

	/**
	 * Returns true for every item id, including ids with no branch, so every click counts as
	 * handled.
	 */
	@Override public boolean onMenuItemClick(MenuItem item) {
		final int id = item.getItemId();
		if (id == ViewIds.play) {
			// Loads the playlist's songs on the executor, then plays them; the rating prompt is
			// offered only when playFrom reports success.
			new PlaylistSongsLoader(getActivity(), playlist, 9) {
				@Override public void onSongsLoaded(List<Song> songs) {
					if (PlaybackQueueHelper.playFrom(getActivity(), songs, null)) {
						AppRater.showRatingPromptIfDue(getActivity());
					}
				}
			}.executeOnExecutor(ThreadPools.EXECUTOR);
		} else if (id == ViewIds.play_next) {
			new PlaylistSongsLoader(getActivity(), playlist, 9) {
				@Override public void onSongsLoaded(List<Song> songs) {
					PlaybackQueueHelper.enqueueAllNext(getActivity(), songs);
				}
			}.executeOnExecutor(ThreadPools.EXECUTOR);
		} else if (id == ViewIds.add2playlist) {
			new PlaylistSongsLoader(getActivity(), playlist, 9) {
				@Override public void onSongsLoaded(List<Song> songs) {
					// The picker opens only for a non-empty playlist and receives this playlist's
					// name. A selection refreshes the list so the song counts shown are current.
					if (getActivity() != null && songs.size() > 0) {
						final PlaylistPickerDialog2 dialog = new PlaylistPickerDialog2(getActivity(), songs, playlist.name);
						dialog.setListener(new PlaylistPickerDialog2.SelectionCallback() {
							@Override public void onSelected() {
								PlaylistFragment.this.refresh();
							}
						});
						dialog.show();
					}
				}
			}.executeOnExecutor(ThreadPools.EXECUTOR);
		} else if (id == ViewIds.add2queue) {
			new PlaylistSongsLoader(getActivity(), playlist, 9) {
				@Override public void onSongsLoaded(List<Song> songs) {
					// The song count is read before playAll runs, and the toast appears only when
					// playAll returns true.
					final int songCount = songs.size();
					if (PlaybackQueueHelper.playAll(getActivity(), songs)) {
						Toast.makeText(getActivity(), PluralStrings.addToQueueText(getResources(), songCount), Toast.LENGTH_LONG).show();
					}
				}
			}.executeOnExecutor(ThreadPools.EXECUTOR);
		} else if (id == ViewIds.rename) {
			// When detached there is no activity to host the dialog, so the click is consumed
			// without doing anything.
			if (getActivity() == null) return true;
			final TextInputDialog dialog = new TextInputDialog(getActivity(), StringIds.rename, getString(StringIds.playlist_message), playlist.name, true);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(StringIds.ok), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (getActivity() == null) return;
					// The entered text goes to PlaylistRenameTask as entered, and the list reloads
					// once the task completes.
					final String input = ((TextInputDialog) dialog).getInputText();
					new PlaylistRenameTask(getActivity(), playlist, input, new TaskCallback() {
						@Override public void onComplete() {
							PlaylistFragment.this.refresh();
						}
					}).executeOnExecutor(ThreadPools.EXECUTOR);
				}
			});
			// Cancel has no listener attached.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(StringIds.cancel), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (id == ViewIds.delete) {
			if (getActivity() == null) return true;
			final MessageDialog dialog = new MessageDialog(getActivity(), getString(StringIds.delete_confirm),
					getString(StringIds.delete_playlist_confirm, playlist.name));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(StringIds.ok), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (getActivity() == null) return;
					// Runs only after the user confirms, and the list reloads once the task
					// completes.
					new PlaylistAsyncTask(getActivity(), playlist, new TaskCallback() {
						@Override public void onComplete() {
							PlaylistFragment.this.refresh();
						}
					}).executeOnExecutor(ThreadPools.EXECUTOR);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(StringIds.cancel), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
		return true;
	}
}

/**
 * Opens the playlist's own screen, passing the playlist under the extra key "playlist".
 */
public class PlaylistOpenListener implements View.OnClickListener {

	public final Playlist playlist;

	public PlaylistOpenListener(final Playlist playlist) {
		this.playlist = playlist;
	}

	@Override public void onClick(View v) {
		if (getActivity() == null) return;
		final Intent intent = new Intent(getActivity(), PlaylistActivity.class);
		AppUtils.putParcelableExtra(intent, "playlist", playlist);
		PlaylistFragment.this.startActivity(intent);
	}
}

public class PlaylistAdapter extends BaseListAdapter<Playlist, PlaylistViewHolder> implements FastScroller.SectionTextProvider {

	/**
	 * The colors and the icon are resolved once per adapter and shared by every row it binds.
	 */
	public int accentColor;
	public int secondaryColor;
	public final Drawable icon;

	public PlaylistAdapter(List<Playlist> items) {
		super(LayoutIds.playlist, items);
		// The accent comes from the custom theme when it is enabled, and from the theme's
		// colorAccent attribute otherwise.
		if (getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity())) {
			accentColor = ThemeUtils2.getAccentColor(getActivity());
		} else {
			accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrIds.colorAccent);
		}
		secondaryColor = AppUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);
		icon = AppUtils.getTintedDrawable(getActivity(), DrawableIds.ve_playlist_mini, secondaryColor);
	}

	/**
	 * View holders are reused, so the listeners are created again on every bind to follow the
	 * current item. The menu drawable is fetched and tinted again for each row.
	 */
	@Override public void bindItem(PlaylistViewHolder holder, Playlist item) {
		holder.iconView.setImageDrawable(icon);
		holder.titleView.setText(item.name);
		holder.subtitleView.setText(PluralStrings.songCountText(getResources(), item.songCount));
		Drawable menuIcon = AppUtils.getDrawable(getActivity(), DrawableIds.ic_more_24dp);
		TintTouchListener.applyTint(holder.menuButton, menuIcon, secondaryColor, accentColor, true);
		holder.rippleView.setOnClickListener(new PlaylistOpenListener(item));
		final PlaylistMenuHandler menuHandler = new PlaylistMenuHandler(item, holder.menuButton);
		holder.menuButton.setOnClickListener(menuHandler);
		holder.menuButton.setOnLongClickListener(menuHandler);
		// A long click on the whole row opens the same menu as the menu button.
		holder.rippleView.setOnLongClickListener(menuHandler);
	}

	@Override public PlaylistViewHolder createViewHolder(View v) {
		return new PlaylistViewHolder(v);
	}

	@Override public String getSectionText(int position) {
		final Playlist item = getItem(position);
		// The section label is the first character of the name, so "Road Trip" gives "R"; a
		// missing item or an empty name gives null.
		return item != null && !TextUtils.isEmpty(item.name) ? Character.toString(item.name.charAt(0)) : null;
	}
}

public class PlaylistViewHolder extends BaseViewHolder {

	public ImageView iconView;
	public ImageView menuButton;
	public TextView titleView;
	public TextView subtitleView;
	public RippleView rippleView;

	public PlaylistViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * Looks up each row view by id; the fields stay null until this runs.
	 */
	@Override public void bindViews(View root) {
		rippleView = root.findViewById(ViewIds.ripple);
		iconView = root.findViewById(ViewIds.icon);
		menuButton = root.findViewById(ViewIds.button);
		titleView = root.findViewById(ViewIds.text1);
		subtitleView = root.findViewById(ViewIds.text2);
	}
}

}
