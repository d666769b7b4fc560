/*
 * Shows the device's albums in a RecyclerView, either as cards in a grid or as list rows, chosen
 * by the "albumShow" preference (0 means grid cards, any other value means list rows). onCreate
 * reads the artwork preferences and creates the image loader, and onCreateView builds the layout
 * and pauses or resumes image loading around scrolling. onResume either queries albums on the spot
 * or calls refresh, which queries on a background executor and changes the adapter only when the
 * albums or the layout mode differ. Both adapters bind title, artist, song count and artwork, and
 * the shared click listener drops an album from the adapter when it reports a change.
 */
package dall.studio.Dall.Player.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumMenuListener;
import unnamed.AlbumOpenClickListener;
import unnamed.Analytics;
import androidx.core.content.ContextCompat;
import unnamed.BackgroundTask;
import unnamed.BaseListAdapter;
import unnamed.CardColorCallback;
import unnamed.GridSpacingDecoration;
import unnamed.CardViewHolder;
import unnamed.DimenRes;
import unnamed.DrawableRes;
import unnamed.ListSpacingDecoration;
import unnamed.Logger2;
import unnamed.LayoutIds;
import unnamed.Comparators;
import unnamed.MediaStoreQueries;
import unnamed.PluralStrings;
import unnamed.Refreshable;
import unnamed.AppUtils;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.ViewIds;
import unnamed.ImageLoader2;

public class AlbumFragment extends CardFragment implements Refreshable {

	private RecyclerView recyclerView;
	/**
	 * The spacing decoration currently attached, kept so applyLayoutMode can remove it before
	 * adding the next one.
	 */
	private RecyclerView.ItemDecoration mDecor;
	private TextView emptyView;

	/**
	 * Null until the first load completes; it is then a CardAdapter or a ListAdapter2, and it is
	 * replaced whenever the layout mode changes.
	 */
	private BaseListAdapter<Album, ?> adapter;
	private ImageLoader2 imageLoader;
	/**
	 * At most one load runs at a time, because refresh cancels an unfinished task before it starts
	 * a new one.
	 */
	private AsyncTask<Void, Void, List<Album>> loadTask;
	/**
	 * These two flags mirror preferences and are passed to every artwork request;
	 * loadArtworkSettings compares them with the stored values to decide whether rows must rebind.
	 */
	private boolean showArtwork = true;
	private boolean downloadArtwork = true;
	/**
	 * Set on drag and cleared on idle; a fling (settling) leaves it unchanged, and
	 * AlbumClickListener reports it through isScrolling.
	 */
	private boolean scrolling = false;
	/**
	 * Makes a refresh that finds no changes still rebind every row, then it is cleared.
	 */
	private boolean reloadPending = false;

	public void requestReload() {
		// Setting the flag before refresh means an identical album list still ends in
		// notifyDataSetChanged.
		reloadPending = true;
		refresh();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On becoming visible, settings are reread and data is refreshed, and list rows also
		// rebind at once; on hiding, queued image requests are dropped.
		if (isVisibleToUser) {
			if (adapter != null) {
				loadArtworkSettings();
				refresh();
				if (adapter instanceof ListAdapter2) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			if (imageLoader != null) {
				imageLoader.clearRequests();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Before onCreateView has run there is no view to fill.
		if (recyclerView == null) return;

		if (adapter == null) {
			// In this branch albums are queried on the main thread and the adapter is built
			// directly, so no background task is involved; otherwise the work goes through
			// refresh.
			if (AppUtils.canCloseFragment(this)) {
				if (Logger2.enabled) Logger2.log("Sync loading fragment: " + AlbumFragment.class.getSimpleName());
				List<Album> albums = MediaStoreQueries.getAllAlbums(getActivity());
				if (Analytics.shouldLog(getActivity(), "album size")) {
					Analytics.logEvent("media", "album size", AppUtils.getCountRangeLabel(albums.size()));
				}
				if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("albumShow", 0) == 0) {
					adapter = new CardAdapter(albums);
				} else {
					adapter = new ListAdapter2(albums);
				}
				recyclerView.setAdapter(adapter);
				updateEmptyView();
			} else {
				loadArtworkSettings();
				refresh();
			}
		} else {
			// An existing adapter is refreshed only when this same check passes.
			if (AppUtils.canCloseFragment(this)) {
				loadArtworkSettings();
				refresh();
			}
		}
	}

	private void loadArtworkSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showArtwork = prefs.getBoolean("showArtwork", true);
		// The album-specific key wins; when it is absent the general "downloadArtwork" value is
		// used, and true when both are absent.
		boolean downloadArtwork = prefs.getBoolean("downloadAlbumArtwork",
				prefs.getBoolean("downloadArtwork", true));

		if (showArtwork != this.showArtwork || downloadArtwork != this.downloadArtwork) {
			// The rebind is only requested here and runs on a later layout pass, by which time
			// both fields below hold the new values.
			if (adapter != null) adapter.notifyDataSetChanged();
			this.showArtwork = showArtwork;
			this.downloadArtwork = downloadArtwork;
		}
	}

	private void updateEmptyView() {
		// With a null adapter the message stays hidden, so nothing is shown before the first load
		// finishes.
		emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private void applyLayoutMode(int showMode) {
		// Without removing the old decoration, each mode switch would stack another spacing
		// decoration on top of the previous ones.
		if (mDecor != null) recyclerView.removeItemDecoration(mDecor);

		// Grid mode pads only the left edge with card padding and spaces the cells; list mode
		// clears the padding and spaces the rows.
		if (showMode == 0) {
			recyclerView.setLayoutManager(AppUtils.createGridLayoutManager(getActivity(),
					AppUtils.getGridColumnCount(getResources().getConfiguration())));
			int paddingPx = getResources().getDimensionPixelSize(DimenRes.card_padding);
			recyclerView.setPadding(paddingPx, 0, 0, 0);
			mDecor = new GridSpacingDecoration(paddingPx);
			recyclerView.addItemDecoration(mDecor);
		} else {
			recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
			recyclerView.setPadding(0, 0, 0, 0);
			int paddingPx = getResources().getDimensionPixelSize(DimenRes.list_padding);
			mDecor = new ListSpacingDecoration(paddingPx);
			recyclerView.addItemDecoration(mDecor);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.recycler, container, false);

		recyclerView = v.findViewById(ViewIds.recycler_view);

		int showMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("albumShow", 0);

		// The layout manager is set here from the preference, before any adapter exists.
		applyLayoutMode(showMode);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// imageLoader already exists here because onCreate runs before onCreateView.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					scrolling = true;
					imageLoader.pause();
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scrolling = false;
					imageLoader.resume();
				}
			}
		});

		emptyView = v.findViewById(ViewIds.empty_view);
		emptyView.setText(StringRes.no_albums);

		FastScroller fastScroller = v.findViewById(ViewIds.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);

		// Dragging the fast scroller also pauses image loading until the thumb is released.
		fastScroller.setOnFastScrollListener(new FastScroller.FastScrollListener() {
			@Override
			public void onFastScrollStart() {
				imageLoader.pause();
			}

			@Override
			public void onFastScrollStop() {
				imageLoader.resume();
			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = new ImageLoader2(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		showArtwork = prefs.getBoolean("showArtwork", true);
		downloadArtwork = prefs.getBoolean("downloadAlbumArtwork",
				prefs.getBoolean("downloadArtwork", true));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a grid needs adjusting after rotation: its column count is recomputed for the new
		// configuration, and a linear list is left as it is.
		if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(AppUtils.getGridColumnCount(newConfig));
			layoutManager.requestLayout();
		}
	}

	@Override
	public void refresh() {
		// Cancelling first keeps an older, slower query from landing after a newer one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);

		// The adapter's items are copied here, on the main thread, so the background comparison
		// works on a fixed snapshot and not on the adapter's live list.
		final List<Album> currentItems = adapter != null ? new ArrayList<>(adapter.getItems()) : null;

		loadTask = new BackgroundTask<Void, Void, List<Album>>(adapter == null ? 10 : 11) {
			@Override
			public List<Album> runInBackground(Void... params) {
				List<Album> list = null;
				// When getActivity() returns null the query is skipped and the result stays null.
				if (AlbumFragment.this.getActivity() != null) {
					list = MediaStoreQueries.getAllAlbums(AlbumFragment.this.getActivity());
					// if lists are equal and adapter has correct layout mode, return null
					if (currentItems != null && Comparators.albumListsEqual(list, currentItems) && !isLayoutOutdated()) {
						list = null;
					}
				}
				return list;
			}

			// true when the layout manager does not match the chosen album layout
			private boolean isLayoutOutdated() {
				boolean outdated = false;
				if (AlbumFragment.this.getActivity() != null) {
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumFragment.this.getActivity());
						int layoutStyle = prefs.getInt("albumShow", 0);
						RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

						if ((layoutStyle == 0 && !(layoutManager instanceof GridLayoutManager))
								|| (layoutStyle == 1 && layoutManager instanceof GridLayoutManager)) {
							outdated = true;
						}
					} catch (Throwable t) {
						Logger2.logError(t);
					}
				}
				return outdated;
			}

			@Override
			public void onPostExecute(List<Album> albums) {
				// A result that arrives after getActivity() is null or finishing, or while isAdded() is false, is
				// dropped.
				if (AlbumFragment.this.getActivity() == null || AlbumFragment.this.getActivity().isFinishing() || !AlbumFragment.this.isAdded()) return;
				// Example: with the same albums and "albumShow" switched from 0 to 1, the
				// background step returns the list because the layout is outdated, so a
				// ListAdapter2 is built and the linear manager is applied.
				if (albums != null) {
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumFragment.this.getActivity());
						int showMode = prefs.getInt("albumShow", 0);

						// A new adapter type needs both a new adapter and a new layout manager, so
						// the whole view is rebuilt.
						if (isLayoutOutdated()) {
							if (recyclerView != null) {
								if (showMode == 0)
									adapter = new CardAdapter(albums);
								else
									adapter = new ListAdapter2(albums);

								applyLayoutMode(showMode);

								recyclerView.setAdapter(adapter);
								updateEmptyView();
							}
						} else {
							// First load: the analytics event is only logged here, not on later
							// updates.
							if (adapter == null) {
								if (recyclerView != null) {
									if (showMode == 0)
										adapter = new CardAdapter(albums);
									else
										adapter = new ListAdapter2(albums);

									recyclerView.setAdapter(adapter);
									updateEmptyView();

									if (Analytics.shouldLog(AlbumFragment.this.getActivity(), "album size")) {
										Analytics.logEvent("media", "album size", AppUtils.getCountRangeLabel(albums.size()));
									}
								}
							} else {
								// Same layout, different albums: the list is swapped in place
								// without replacing the adapter.
								adapter.setItems(albums);
								adapter.notifyDataSetChanged();
								updateEmptyView();
							}
						}
					} catch (Throwable t) {
						Logger2.logError(t);
					}
				} else if (reloadPending) {
					if (adapter != null) adapter.notifyDataSetChanged();
					reloadPending = false;
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
		if (Logger2.enabled) Logger2.log("Async loading fragment: " + AlbumFragment.class.getSimpleName());
	}

	public class ListAdapter2 extends CardFragment.ListAdapter2<Album> implements FastScroller.SectionTextProvider {

		/**
		 * mutate() gives this adapter its own copy of the drawable, so the tint does not change
		 * the placeholder drawn elsewhere.
		 */
		private Drawable placeholder;

		public ListAdapter2(List<Album> list) {
			super(list);

			placeholder = ContextCompat.getDrawable(AlbumFragment.this.getActivity(), DrawableRes.img_album).mutate();
			placeholder.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
		}

		@Override
		public void bindItem(CardFragment.ListHolder holder, final Album album) {
			super.bindListItem(holder, album);
			AlbumClickListener listener = new AlbumClickListener(AlbumFragment.this.getActivity(), album, holder.button);
			holder.button.setOnClickListener(listener);
			holder.button.setOnLongClickListener(listener);
			holder.ripple.setOnLongClickListener(listener);
			holder.ripple.setOnClickListener(new AlbumOpenClickListener(AlbumFragment.this.getActivity(), imageLoader, album, holder.image));

			holder.title.setText(album.title);
			// The "<unknown>" artist value is shown as a localized label instead of the raw text.
			holder.subtitle.setText("<unknown>".equals(album.artist) ? AlbumFragment.this.getString(StringRes.unknown_artist) : album.artist);
			holder.extra.setText(PluralStrings.songCountText(AlbumFragment.this.getResources(), album.songCount));

			// List rows draw the tinted placeholder and pass no color callback, unlike the cards.
			imageLoader.displayAlbumWithDrawable(album, null, holder.image, placeholder, showArtwork, downloadArtwork, false);
		}

		@Override
		public String getSectionText(int position) {
			// Returns null when the position has no album or the title is empty, so the fast
			// scroller gets no letter for that row.
			Album album = getItem(position);
			String name = null;
			if (album != null) {
				if (!TextUtils.isEmpty(album.title)) {
					name = AppUtils.getFirstLetter(album.title, true);
				}
			}
			return name;
		}
	}

	public class CardAdapter extends CardFragment.CardAdapter<Album> implements FastScroller.SectionTextProvider {

		public CardAdapter(List<Album> data) {
			super(data);
		}

		@Override
		public void bindItem(CardViewHolder holder, final Album album) {
			super.bindCard(holder, album);
			AlbumClickListener listener = new AlbumClickListener(AlbumFragment.this.getActivity(), album, holder.button);
			holder.button.setOnClickListener(listener);
			holder.button.setOnLongClickListener(listener);
			holder.ripple.setOnLongClickListener(listener);
			holder.ripple.setOnClickListener(new AlbumOpenClickListener(AlbumFragment.this.getActivity(), imageLoader, album, holder.image));

			holder.title.setText(album.title);
			holder.subtitle.setText("<unknown>".equals(album.artist) ? AlbumFragment.this.getString(StringRes.unknown_artist) : album.artist);
			holder.extra.setText(PluralStrings.songCountText(AlbumFragment.this.getResources(), album.songCount));

			// Cards pass a CardColorCallback tied to the card view, which the list rows do not
			// use.
			imageLoader.displayAlbum(album, new CardColorCallback(holder.card, album), holder.image,
					DrawableRes.img_album, showArtwork, downloadArtwork, false);
		}

		@Override
		public String getSectionText(int position) {
			Album album = getItem(position);
			String name = null;
			if (album != null) {
				if (!TextUtils.isEmpty(album.title)) {
					name = AppUtils.getFirstLetter(album.title, true);
				}
			}
			return name;
		}
	}

	public class AlbumClickListener extends AlbumMenuListener {

		public AlbumClickListener(Context context, Album album, View viewToRemove) {
			super(context, album, viewToRemove);
		}

		@Override
		public void onAlbumChanged(Album album) {
			// The album is found by equals in the adapter's own list; if it is no longer there,
			// nothing happens.
			int itemPosition = adapter.getItems().indexOf(album);
			if (itemPosition != -1) {
				adapter.getItems().remove(itemPosition);
				// notifyItemRemoved animates just that row instead of rebinding the whole list,
				// and the empty message appears once the last album is gone.
				adapter.notifyItemRemoved(itemPosition);
				updateEmptyView();
			}
		}

		@Override
		public boolean isScrolling() {
			return scrolling;
		}
	}
}
