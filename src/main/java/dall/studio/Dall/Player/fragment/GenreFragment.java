/*
 * Shows the device's genres in a scrolling list and keeps that list in step with the media store.
 * On the first onResume the list is read either synchronously, when
 * AppUtils.canCloseFragment(this) is true, or through refresh(); later resumes and becoming
 * visible to the user go through refresh(). refresh() runs the query on ThreadPools.EXECUTOR and
 * only swaps in the result when it differs from a snapshot of what is on screen. Each row gets a
 * GenreMenuListener, whose actions first load the genre's songs and then play, queue, add to a
 * playlist or delete them, and a GenreClickListener, which opens GenreActivity.
 */
package dall.studio.Dall.Player.fragment;

import android.content.ContentResolver;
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

import dall.studio.Dall.Player.GenreActivity;
import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;
import dall.studio.Dall.Player.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppRater;
import unnamed.AttrRes;
import unnamed.Analytics;
import unnamed.BackgroundTask;
import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteTask;
import unnamed.DrawableRes;
import unnamed.GenreSongsLoader;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.Comparators;
import unnamed.MediaStoreQueries;
import unnamed.MenuIds;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaylistPickerDialog2;
import unnamed.PluralStrings;
import unnamed.Refreshable;
import unnamed.AppUtils;
import unnamed.StringRes;
import unnamed.ThemeTints;
import unnamed.ThemeUtils2;
import unnamed.ThemedFragment;
import unnamed.ThreadPools;
import unnamed.TintTouchListener;
import unnamed.ViewIds;

public class GenreFragment extends ThemedFragment implements Refreshable {
	/**
	 * The latest load started by refresh(); kept so the next refresh can cancel it if unfinished,
	 * and passed to getAllGenres from inside the task itself.
	 */
	public AsyncTask<Void, Void, List<Genre>> loadTask;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Before the adapter exists the first load belongs to onResume, so visibility changes only
		// trigger reloads afterwards.
		if (isVisibleToUser && adapter != null) {
			refresh();
		}
	}

	public RecyclerView recyclerView;
	public TextView emptyView;
	public GenreFragment.GenreAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();

		// A null recyclerView means onCreateView has not run yet, so there is nowhere to show
		// results.
		if (recyclerView == null) {
			return;
		}

		if (adapter == null) {
			if (AppUtils.canCloseFragment(this)) {
				if (Logger2.enabled) {
					Logger2.log("Sync loading fragment: " + GenreFragment.class.getSimpleName());
				}

				// Runs on the UI thread with no task argument, unlike the background call in
				// refresh().
				List<Genre> genres = MediaStoreQueries.getAllGenres(getActivity(), null);
				if (Analytics.shouldLog(getActivity(), "genre size")) {
					Analytics.logEvent("media", "genre size", AppUtils.getCountRangeLabel(genres.size()));
				}

				adapter = new GenreFragment.GenreAdapter(genres);
				recyclerView.setAdapter(adapter);
				refreshEmptyView();
			} else {
				refresh();
			}
		} else if (AppUtils.canCloseFragment(this)) {
			refresh();
		}
	}

	public final void refreshEmptyView() {
		// Only an adapter with zero items shows the empty text; while no adapter exists (nothing
		// loaded yet) it stays invisible.
		emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void refresh() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		// Copied on the UI thread so the background comparison reads a fixed list even if the
		// adapter's items change meanwhile; null marks a list not yet shown.
		final List<Genre> currentItems = adapter != null ? new ArrayList<>(adapter.getItems()) : null;

		// The constructor argument is 10 for a first load and 11 for a reload.
		loadTask = new BackgroundTask<Void, Void, List<Genre>>(adapter == null ? 10 : 11) {
			@Override
			public List<Genre> runInBackground(Void... params) {
				if (getActivity() != null) {
					List<Genre> newGenres = MediaStoreQueries.getAllGenres(getActivity(), loadTask);
					if (currentItems == null // The list is not yet shown on the screen
							|| !Comparators.genreListsEqual(newGenres, currentItems)) {
						return newGenres;
					}
				}
				// Null means "nothing new to show", which onPostExecute treats as a no-op.
				return null;
			}

			@Override
			public void onPostExecute(List<Genre> newGenres) {
				// Skips the update when the list is unchanged, getActivity() is gone or finishing, or isAdded() is
				// false.
				if (null == newGenres) {
					return;
				}

				if (null == getActivity()) {
					return;
				}

				if (getActivity().isFinishing()) {
					return;
				}
				if (!isAdded()) {
					return;
				}

				try {
					// The adapter can still be missing here when onResume took the asynchronous
					// path for the first load.
					if (adapter == null) {
						if (recyclerView == null) {
							return;
						}

						if (Analytics.shouldLog(getActivity(), "genre size")) {
							Analytics.logEvent("media", "genre size", AppUtils.getCountRangeLabel(newGenres.size()));
						}

						adapter = new GenreFragment.GenreAdapter(newGenres);
						recyclerView.setAdapter(adapter);
						refreshEmptyView();
					} else {
						// The whole list is replaced, so a full data-set change is signalled
						// rather than per-item updates.
						adapter.setItems(newGenres);
						adapter.notifyDataSetChanged();
						refreshEmptyView();
					}
				} catch (Throwable e) {
					Logger2.logError(e);
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.EXECUTOR);

		if (Logger2.enabled) {
			Logger2.log("Async loading fragment: " + GenreFragment.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.recycler, container, false);

		recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
		recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

		emptyView = (TextView) view.findViewById(ViewIds.empty_view);
		emptyView.setText(StringRes.no_genres);

		FastScroller fastScroller = (FastScroller) view.findViewById(ViewIds.fast_scroller);
		// The scroller takes its bubble labels from the adapter's getSectionText.
		fastScroller.setRecyclerView(recyclerView);

		return view;
	}

	/**
	 * Binds Genre items into rows and supplies section letters to the fast scroller; colours and
	 * the tinted icon are resolved once in the constructor and shared by every row.
	 */
	public class GenreAdapter extends BaseListAdapter<Genre, GenreViewHolder> implements FastScroller.SectionTextProvider {
		public int accentColor;
		public int secondaryColor;
		public Drawable miniIcon;

		public GenreAdapter(List<Genre> items) {
			super(LayoutIds.song, items);

			// Uses the custom accent color when one is set; with a null getActivity() it falls back to the
			// theme attribute.
			if (getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity())) {
				accentColor = ThemeUtils2.getAccentColor(getActivity());
			} else {
				accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrRes.colorAccent);
			}
			// The secondary colour tints the shared mini icon and is the first of the two colours
			// given to the menu button's touch tint, with accentColor second.
			secondaryColor = AppUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);
			miniIcon = AppUtils.getTintedDrawable(getActivity(), DrawableRes.ve_genre_mini, secondaryColor);
		}

		@Override
		public GenreFragment.GenreViewHolder createViewHolder(View view) {
			return new GenreViewHolder(view);
		}

		@Override
		public void bindItem(GenreFragment.GenreViewHolder holder, Genre genre) {
			// Listeners are built anew on every bind so each one captures the genre now shown in a
			// recycled holder.
			GenreFragment.GenreMenuListener menuListener = new GenreFragment.GenreMenuListener(genre, holder.menuButton);

			holder.icon.setImageDrawable(miniIcon);
			holder.title.setText(genre.name);
			holder.subtitle.setText(PluralStrings.albumCountText(getResources(), genre.albumCount));
			holder.detail.setText(PluralStrings.songCountText(getResources(), genre.songCount));

			TintTouchListener.applyTint(holder.menuButton,
					AppUtils.getDrawable(getActivity(), DrawableRes.ic_more_24dp),
					secondaryColor, accentColor, true);

			holder.menuButton.setOnLongClickListener(menuListener);
			holder.menuButton.setOnClickListener(menuListener);

			holder.ripple.setOnLongClickListener(menuListener);
			holder.ripple.setOnClickListener(new GenreFragment.GenreClickListener(genre));
		}

		@Override
		public String getSectionText(int position) {
			// Returns the first character of the name, e.g. "Rock" gives "R"; a missing item or
			// empty name yields null.
			Genre genre = getItem(position);
			if (genre != null && !TextUtils.isEmpty(genre.name)) {
				return Character.toString(genre.name.charAt(0));
			}
			return null;
		}
	}

	public class GenreViewHolder extends BaseViewHolder {
		public RippleView ripple;
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public TextView detail;
		public ImageView menuButton;

		public GenreViewHolder(View view) {
			super(view);
		}

		@Override
		public void bindViews(View view) {
			ripple = (RippleView) view.findViewById(ViewIds.ripple);
			icon = (ImageView) view.findViewById(ViewIds.icon);
			menuButton = (ImageView) view.findViewById(ViewIds.button);
			title = (TextView) view.findViewById(ViewIds.text1);
			subtitle = (TextView) view.findViewById(ViewIds.text2);
			detail = (TextView) view.findViewById(ViewIds.text3);
		}
	}

	/**
	 * Shows the per-genre popup menu and carries out the chosen action; the anchor button is held
	 * weakly so the listener does not keep the view alive.
	 */
	public class GenreMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
		public final Genre genre;
		public final WeakReference<View> viewRef;

		public GenreMenuListener(Genre genre, View button) {
			this.genre = genre;
			this.viewRef = new WeakReference<View>(button);
		}

		@Override
		public void onClick(View v) {
			try {
				// If the button has been collected, the clicked view becomes the popup anchor
				// instead.
				PopupMenu popupMenu = ThemeTints.createPopupMenu(viewRef.get() != null ? viewRef.get() : v);
				popupMenu.inflate(MenuIds.genre_menu);
				popupMenu.setOnMenuItemClickListener(this);
				popupMenu.show();
			} catch (Throwable e) {
				Logger2.logError(e);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Long-press opens the same menu and consumes the event.
			onClick(v);
			return true;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Each branch loads the genre's songs with GenreSongsLoader on ThreadPools.EXECUTOR
			// and acts in onSongsLoaded.
			int itemId = item.getItemId();
			if (itemId == ViewIds.play) {
				new GenreSongsLoader(getActivity(), genre, 9) {
					@Override
					public void onSongsLoaded(List<Song> songs) {
						// The rating prompt is shown only when playFrom reports success.
						if (PlaybackQueueHelper.playFrom(getActivity(), songs, null)) {
							AppRater.showRatingPromptIfDue(getActivity());
						}
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			} else if (itemId == ViewIds.play_next) {
				new GenreSongsLoader(getActivity(), genre, 9) {
					@Override
					public void onSongsLoaded(List<Song> songs) {
						PlaybackQueueHelper.enqueueAllNext(getActivity(), songs);
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			} else if (itemId == ViewIds.add2playlist) {
				new GenreSongsLoader(getActivity(), genre, 9) {
					@Override
					public void onSongsLoaded(List<Song> songs) {
						if (getActivity() == null) return;
						// An empty song list opens no playlist picker.
						if (songs.size() > 0) {
							new PlaylistPickerDialog2(getActivity(), songs, genre.name).show();
						}
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			} else if (itemId == ViewIds.add2queue) {
				new GenreSongsLoader(getActivity(), genre, 9) {
					@Override
					public void onSongsLoaded(List<Song> songs) {
						// The count is read before playAll so the toast reports how many songs
						// were handed over, e.g. 12 songs gives the plural text for 12.
						int songCount = songs.size();
						if (PlaybackQueueHelper.playAll(getActivity(), songs)) {
							Toast.makeText(getActivity(), PluralStrings.addToQueueText(getResources(), songCount), Toast.LENGTH_LONG).show();
						}
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			} else if (itemId == ViewIds.delete) {
				new GenreSongsLoader(getActivity(), genre, 9) {
					@Override
					public void onSongsLoaded(List<Song> songs) {
						if (getActivity() == null) return;
						// Deletion happens only after confirmation; deleteInBackground iterates
						// the songs from the outer loader, removes each from the media store, then
						// removes the genre.
						new DeleteConfirmDialog(getActivity(), songs, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DeleteTask(getActivity(), ((DeleteConfirmDialog) dialog).getSongs()) {
									@Override
									public void deleteInBackground(ContentResolver resolver) {
										if (resolver == null) {
											return;
										}
										for (Song song : songs) {
											MediaStoreQueries.deleteSong(resolver, song);
										}
										MediaStoreQueries.deleteGenre(resolver, genre);
									}

									@Override
									public void onDeleteFinished(Void param) {
										// The genre is located by equality in the current items;
										// -1, e.g. after a refresh already dropped it, leaves the
										// list untouched.
										int index = adapter.getItems().indexOf(genre);
										if (index != -1) {
											adapter.getItems().remove(index);
											adapter.notifyItemRemoved(index);
											refreshEmptyView();
										}
									}
								}.executeOnExecutor(ThreadPools.EXECUTOR);
							}
						}).show();
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			}
			// Returns true for any item id, including ids matching no branch.
			return true;
		}
	}

	public class GenreClickListener implements View.OnClickListener {
		public Genre genre;

		public GenreClickListener(Genre genre) {
			this.genre = genre;
		}

		@Override
		public void onClick(View v) {
			// Opens GenreActivity with the genre under the "genre" extra; nothing happens once the
			// fragment has no activity.
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), GenreActivity.class);
				AppUtils.putParcelableExtra(intent, "genre", genre);
				startActivity(intent);
			}
		}
	}
}
