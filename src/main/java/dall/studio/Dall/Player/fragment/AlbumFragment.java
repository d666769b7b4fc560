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

import java.util.List;

import unnamed.AlbumMenuListener;
import unnamed.AlbumOpenClickListener;
import unnamed.Analytics;
import unnamed.ActivityStarter;
import unnamed.BackgroundTask;
import unnamed.BaseListAdapter;
import unnamed.CardArtworkTarget;
import unnamed.CardItemDecoration;
import unnamed.CardViewHolder;
import unnamed.DimenRes;
import unnamed.DrawableRes;
import unnamed.ListItemDecoration;
import unnamed.Logger2;
import unnamed.LayoutIds;
import unnamed.MediaComparators;
import unnamed.MediaStoreQueries;
import unnamed.PluralStrings;
import unnamed.Refreshable;
import unnamed.RomHelper;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.ViewIds;
import unnamed.ImageLoader2;

public class AlbumFragment extends CardFragment implements Refreshable {

	private RecyclerView recyclerView;
	private RecyclerView.ItemDecoration mDecor;
	private TextView emptyView;

	private BaseListAdapter<Album, ?> adapter;
	private ImageLoader2 imageLoader;
	private AsyncTask<Void, Void, List<Album>> loadTask;
	private boolean showArtwork = true;
	private boolean downloadArtwork = true;
	private boolean scrolling = false;
	private boolean reloadPending = false;

	/**
	 * The flag forces a rebind even when the reloaded album list equals the current one.
	 */
	public void requestReload() {
		reloadPending = true;
		refresh();
	}

	@Override
	public void A1(boolean isVisibleToUser) {
		super.A1(isVisibleToUser);
		if (isVisibleToUser) {
			if (adapter != null) {
				loadArtworkSettings();
				refresh();
				// Only the list adapter is rebound on becoming visible; the card adapter relies on
				// the refresh.
				if (adapter instanceof ListAdapter2) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			if (imageLoader != null) {
				// Pending image requests are dropped while the fragment is hidden.
				imageLoader.clearRequests();
			}
		}
	}

	@Override
	public void I0() {
		super.I0();
		if (recyclerView == null) return;

		if (adapter == null) {
			// This branch runs the album query on the calling thread; the other branch loads in
			// the background.
			if (RomHelper.canCloseFragment(this)) {
				if (Logger2.debug) Logger2.log("Sync loading fragment: " + AlbumFragment.class.getSimpleName());
				List<Album> albums = MediaStoreQueries.getAllAlbums(n());
				if (Analytics.isEnabled(n(), "album size")) {
					Analytics.sendEvent("media", "album size", RomHelper.getCountRangeLabel(albums.size()));
				}
				if (PreferenceManager.getDefaultSharedPreferences(n()).getInt("albumShow", 0) == 0) {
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
			if (RomHelper.canCloseFragment(this)) {
				loadArtworkSettings();
				refresh();
			}
		}
	}

	private void loadArtworkSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(n());
		boolean showArtwork = prefs.getBoolean("showArtwork", true);
		// The album-specific key wins; without it the general "downloadArtwork" value is used, and
		// true if neither is set.
		boolean downloadArtwork = prefs.getBoolean("downloadAlbumArtwork",
				prefs.getBoolean("downloadArtwork", true));

		// Rebinding happens only when one of the two artwork settings actually changed.
		if (showArtwork != this.showArtwork || downloadArtwork != this.downloadArtwork) {
			if (adapter != null) adapter.notifyDataSetChanged();
			this.showArtwork = showArtwork;
			this.downloadArtwork = downloadArtwork;
		}
	}

	private void updateEmptyView() {
		// With no adapter yet, the empty view stays hidden, so it never appears before the first
		// load finishes. INVISIBLE still keeps its layout space.
		emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private void applyLayoutMode(int showMode) {
		// The old decoration is removed first; otherwise each mode switch would stack another
		// decoration on the view.
		if (mDecor != null) recyclerView.removeItemDecoration(mDecor);

		if (showMode == 0) {
			recyclerView.setLayoutManager(RomHelper.createGridLayoutManager(n(),
					RomHelper.getGridColumnCount(getResources().getConfiguration())));
			int paddingPx = getResources().getDimensionPixelSize(DimenRes.card_padding);
			// Grid mode pads only the left edge, using the same size as the card decoration's
			// spacing.
			recyclerView.setPadding(paddingPx, 0, 0, 0);
			mDecor = new CardItemDecoration(paddingPx);
			recyclerView.addItemDecoration(mDecor);
		} else {
			recyclerView.setLayoutManager(RomHelper.createLinearLayoutManager(n()));
			recyclerView.setPadding(0, 0, 0, 0);
			int paddingPx = getResources().getDimensionPixelSize(DimenRes.list_padding);
			mDecor = new ListItemDecoration(paddingPx);
			recyclerView.addItemDecoration(mDecor);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.recycler, container, false);

		recyclerView = v.findViewById(ViewIds.recycler_view);

		int showMode = PreferenceManager.getDefaultSharedPreferences(n()).getInt("albumShow", 0);

		applyLayoutMode(showMode);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Image loading pauses while the user drags and resumes only at idle; the settling
				// state leaves both the loader and the flag as they are.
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

		fastScroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {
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
	public void n0(Bundle savedInstanceState) {
		super.n0(savedInstanceState);

		imageLoader = new ImageLoader2(n());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(n());
		showArtwork = prefs.getBoolean("showArtwork", true);
		downloadArtwork = prefs.getBoolean("downloadAlbumArtwork",
				prefs.getBoolean("downloadArtwork", true));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only grid layouts need a new column count; a linear layout is left untouched.
		if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.A3(RomHelper.getGridColumnCount(newConfig));
			layoutManager.L1();
		}
	}

	@Override
	public void refresh() {
		// A still-running load is cancelled so that only the newest query's result reaches the
		// adapter; a cancelled AsyncTask never runs onPostExecute.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);

		// The constructor argument differs between a first load with no adapter (10) and later
		// reloads (11).
		loadTask = new BackgroundTask<Void, Void, List<Album>>(adapter == null ? 10 : 11) {
			@Override
			public List<Album> loadInBackground(Void... params) {
				List<Album> list = null;
				// When n() returns null the query is skipped and the result stays null.
				if (AlbumFragment.this.n() != null) {
					list = MediaStoreQueries.getAllAlbums(AlbumFragment.this.n());
					// if lists are equal and adapter has correct layout mode, return null
					if (adapter != null && MediaComparators.albumListsEqual(list, adapter.getItems()) && !isLayoutOutdated()) {
						list = null;
					}
				}
				return list;
			}

			// true when the layout manager does not match the chosen album layout
			private boolean isLayoutOutdated() {
				boolean outdated = false;
				if (AlbumFragment.this.n() != null) {
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumFragment.this.n());
						int layoutStyle = prefs.getInt("albumShow", 0);
						RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

						if ((layoutStyle == 0 && !(layoutManager instanceof GridLayoutManager))
								|| (layoutStyle == 1 && layoutManager instanceof GridLayoutManager)) {
							outdated = true;
						}
					} catch (Throwable t) {
						Logger2.logException(t);
					}
				}
				return outdated;
			}

			@Override
			public void onPostExecute(List<Album> albums) {
				// A result that arrives after n() is null or finishing, or while X() is false, is
				// dropped.
				if (AlbumFragment.this.n() == null || AlbumFragment.this.n().isFinishing() || !AlbumFragment.this.X()) return;
				if (albums != null) {
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumFragment.this.n());
						int showMode = prefs.getInt("albumShow", 0);

						// When the layout mode preference changed, the adapter type and the layout
						// manager are replaced together so they always match.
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
							if (adapter == null) {
								if (recyclerView != null) {
									if (showMode == 0)
										adapter = new CardAdapter(albums);
									else
										adapter = new ListAdapter2(albums);

									recyclerView.setAdapter(adapter);
									updateEmptyView();

									if (Analytics.isEnabled(AlbumFragment.this.n(), "album size")) {
										Analytics.sendEvent("media", "album size", RomHelper.getCountRangeLabel(albums.size()));
									}
								}
							} else {
								adapter.setItems(albums);
								adapter.notifyDataSetChanged();
								updateEmptyView();
							}
						}
					} catch (Throwable t) {
						Logger2.logException(t);
					}
				} else if (reloadPending) {
					if (adapter != null) adapter.notifyDataSetChanged();
					reloadPending = false;
				}
			}
		};

		loadTask.executeOnExecutor(ThreadPools.backgroundExecutor);
		if (Logger2.debug) Logger2.log("Async loading fragment: " + AlbumFragment.class.getSimpleName());
	}

	public class ListAdapter2 extends CardFragment.ListAdapter2<Album> implements FastScroller.SectionNameProvider {

		private Drawable placeholder;

		public ListAdapter2(List<Album> list) {
			super(list);

			// mutate() lets the color filter apply to this copy without tinting other users of the
			// same drawable.
			placeholder = ActivityStarter.getDrawable(AlbumFragment.this.n(), DrawableRes.img_album).mutate();
			placeholder.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
		}

		@Override
		public void bindListItem(CardFragment.ListHolder holder, final Album album) {
			super.bindListItemBase(holder, album);
			AlbumClickListener listener = new AlbumClickListener(AlbumFragment.this.n(), album, holder.button);
			holder.button.setOnClickListener(listener);
			holder.button.setOnLongClickListener(listener);
			holder.card.setOnLongClickListener(listener);
			holder.card.setOnClickListener(new AlbumOpenClickListener(AlbumFragment.this.n(), imageLoader, album, holder.image));

			holder.title.setText(album.d);
			// The "<unknown>" artist value is replaced by the localized unknown-artist text.
			holder.subtitle.setText("<unknown>".equals(album.e) ? AlbumFragment.this.P(StringRes.unknown_artist) : album.e);
			holder.extra.setText(PluralStrings.songCountText(AlbumFragment.this.getResources(), album.f));

			imageLoader.displayAlbumWithDrawable(album, null, holder.image, placeholder, true, true, false);
		}

		@Override
		public String getSectionName(int position) {
			Album album = getItem(position);
			String name = null;
			if (album != null) {
				// Albums with a null or empty title give a null section name.
				if (!TextUtils.isEmpty(album.d)) {
					name = RomHelper.getFirstLetter(album.d, true);
				}
			}
			return name;
		}
	}

	public class CardAdapter extends CardFragment.CardAdapter<Album> implements FastScroller.SectionNameProvider {

		public CardAdapter(List<Album> data) {
			super(data);
		}

		@Override
		public void bindCard(CardViewHolder holder, final Album album) {
			super.bindCardBase(holder, album);
			AlbumClickListener listener = new AlbumClickListener(AlbumFragment.this.n(), album, holder.button);
			holder.button.setOnClickListener(listener);
			holder.button.setOnLongClickListener(listener);
			holder.ripple.setOnLongClickListener(listener);
			holder.ripple.setOnClickListener(new AlbumOpenClickListener(AlbumFragment.this.n(), imageLoader, album, holder.image));

			holder.title.setText(album.d);
			holder.subtitle.setText("<unknown>".equals(album.e) ? AlbumFragment.this.P(StringRes.unknown_artist) : album.e);
			holder.extra.setText(PluralStrings.songCountText(AlbumFragment.this.getResources(), album.f));

			imageLoader.displayAlbum(album, new CardArtworkTarget(holder.card, album), holder.image,
					DrawableRes.img_album, true, true, false);
		}

		@Override
		public String getSectionName(int position) {
			Album album = getItem(position);
			String name = null;
			if (album != null) {
				if (!TextUtils.isEmpty(album.d)) {
					name = RomHelper.getFirstLetter(album.d, true);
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
		public void removeAlbum(Album album) {
			// Albums are matched by equality. An album that is no longer in the list (-1) is
			// ignored, so a repeated removal does nothing.
			int itemPosition = adapter.getItems().indexOf(album);
			if (itemPosition != -1) {
				adapter.getItems().remove(itemPosition);
				adapter.u(itemPosition);
				updateEmptyView();
			}
		}

		@Override
		public boolean isScrolling() {
			return scrolling;
		}
	}
}
