/*
 * A base screen for detail lists: a RecyclerView under a collapsing header that holds an image, an
 * info area, a total-duration panel and a shuffle button. setupContent builds the list and its
 * scroll listener, and inflateHeader builds the header views; it uses layoutInflater from
 * setupContent, so setupContent must run first. Scroll events and header layout changes both end
 * in updateHeaderPosition, which derives parallax, toolbar title and shadow alpha, header fade and
 * shuffle visibility from how far the list has moved past the header. handleExit plays the reverse
 * shared-element transition only while the header is still opaque. Subclasses supply the title and
 * the shuffle action, and react in onSongChanged.
 */
package dall.studio.Dall.Player;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.transition.ArcMotion;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.List;

import unnamed.AttrRes;
import unnamed.DrawableRes;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.PlaybackEvent;
import unnamed.PlaybackState;
import unnamed.ProgressEvent;
import unnamed.Refreshable;
import unnamed.AppUtils;
import unnamed.StringRes;
import unnamed.ThemeTints;
import unnamed.ThemeUtils;
import unnamed.ThemeUtils2;
import unnamed.ViewIds;

public abstract class DetailActivity extends MusicActivity implements Refreshable {
	public View contentView;
	public View headerView;
	public ImageView headerImage;
	public View infoView;

	public TextView categoryTitle;
	public TextView titleText;
	public TextView subtitleText;
	public TextView footerText;
	public View timePanel;
	public TextView timeText;
	public FloatingActionButton shuffleFab;

	public RecyclerView recyclerView;
	public FastScroller fastScroller;

	public TextView toolbarTitle;
	public View shadowView;

	public LayoutInflater layoutInflater;

	/**
	 * Last song id and playback state seen by updateIdAndState; -1 means no song has been recorded
	 * yet.
	 */
	public PlaybackState playState = PlaybackState.STATE_NONE;
	public long songId = -1;
	public boolean transitionEnabled = false;
	/**
	 * True while the header image is at least half visible; handleExit checks it before playing
	 * the reverse transition.
	 */
	public boolean headerOpaque = true;
	public boolean shuffleShown = true;

	/**
	 * Reused on every scroll callback rather than allocated each time.
	 */
	public int[] headerLocation = new int[2];
	public int[] parentLocation = new int[2];

	/**
	 * Set while the user drags the list; HeaderLayoutListener skips its layout-driven refreshes
	 * while this is true.
	 */
	public boolean refreshing = false;

	public abstract String getHeaderTitle();

	public abstract void onSongChanged();

	public abstract boolean canUseSharedTransition();

	public abstract boolean canShowShuffle();

	public abstract void onShuffleClicked();

	@Override
	public final void setupViews(Bundle savedInstanceState) {
		super.setupViews(savedInstanceState);
		if (toolbar != null) {
			toolbarTitle = (TextView) toolbar.findViewById(ViewIds.toolbar_title);
			toolbarTitle.setText(getHeaderTitle());
		}
	}

	@Override
	public void refreshOnResume() {
		super.refreshOnResume();
		refresh();
	}

	public int getContentLayout() {
		return LayoutIds.content_header;
	}

	public final void inflateHeader(ViewGroup parent) {

		// Not attached to parent; the parent only supplies layout params, and the caller must
		// place contentView itself.
		contentView = layoutInflater.inflate(getContentLayout(), parent, false);

		headerView = contentView.findViewById(ViewIds.header);
		if (headerView != null)
			if (isDarkTheme()) headerView.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));

		headerImage = (ImageView) contentView.findViewById(ViewIds.image);
		infoView = contentView.findViewById(ViewIds.info);

		shuffleFab = (FloatingActionButton) contentView.findViewById(ViewIds.fab);
		shuffleFab.setImageDrawable(VectorDrawableCompat.create(getResources(), DrawableRes.ve_shuffle, getTheme()));
		shuffleFab.setContentDescription(getText(StringRes.shuffle));
		shuffleFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShuffleClicked();
			}
		});
		if (isDarkTheme()) ThemeTints.tintFloatingActionButton(shuffleFab);

		titleText = (TextView) contentView.findViewById(ViewIds.text1);
		subtitleText = (TextView) contentView.findViewById(ViewIds.text2);
		footerText = (TextView) contentView.findViewById(ViewIds.text3);

		// Category Title.
		categoryTitle = (TextView) contentView.findViewById(ViewIds.category_title);
		if (categoryTitle != null) {
			if (isDarkTheme()) {
				categoryTitle.setBackgroundColor(ThemeUtils2.getDarkBackgroundColor(this));
			}
		}

		// Time Information.
		timePanel = contentView.findViewById(ViewIds.time_panel);
		// Stays hidden until updateTotalDuration fills in the text.
		timePanel.setVisibility(View.INVISIBLE);
		ImageView timeIcon = (ImageView) contentView.findViewById(ViewIds.time_icon);
		timeIcon.setColorFilter(ThemeUtils.getThemeColor(this, AttrRes.lightTextSecondary));
		timeText = (TextView) contentView.findViewById(ViewIds.time_text);

		// This is only the subclass's wish; setupSharedElement narrows it further, so
		// transitionEnabled after the next line reflects both checks.
		transitionEnabled = canUseSharedTransition();

		setupSharedElement(headerImage);

		// Registers a layout-change listener on contentView that re-runs header positioning after
		// each layout.
		final Runnable layoutRefresh = new HeaderLayoutTask(this);

		if (transitionEnabled) {

			// One-shot listener: it removes itself and resumes the enter transition postponed in
			// setupSharedElement, which otherwise would not start; returning true lets the frame
			// draw.
			ViewTreeObserver observer = headerImage.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					ViewTreeObserver observer = headerImage.getViewTreeObserver();
					observer.removeOnPreDrawListener(this);
					ActivityCompat.startPostponedEnterTransition(DetailActivity.this);
					return true;
				}
			});

			// Layout changes during the first 300 ms, the transition duration, are not observed,
			// because the listener is only added after this delay.
			headerImage.postDelayed(layoutRefresh, 300);

		} else {
			// When disable shared elements, execute now.
			layoutRefresh.run();
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void setupSharedElement(View headerImage) {
		// Requires API 21+, the subclass's consent and an "orientation" extra equal to the current
		// orientation; a missing extra gives -1, which matches no orientation, so a launch without
		// it or after a rotation runs with no transition.
		transitionEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& transitionEnabled
				&& (getIntent().getIntExtra("orientation", -1) == getResources().getConfiguration().orientation);
		if (transitionEnabled) {
			TransitionSet sharedTransition = new TransitionSet();
			ChangeBounds bounds = new ChangeBounds();
			bounds.setPathMotion(new ArcMotion());
			sharedTransition.addTransition(bounds);
			sharedTransition.addTransition(new ChangeImageTransform());
			sharedTransition.setInterpolator(new FastOutSlowInInterpolator());
			sharedTransition.setDuration(300);
			// The shared element is matched by this name, so the launching side must use the same
			// name.
			headerImage.setTransitionName("shared_element_image");
			sharedTransition.addTarget(headerImage);
			getWindow().setSharedElementEnterTransition(sharedTransition);
			ActivityCompat.postponeEnterTransition(this);
		}
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(LayoutIds.details);
		setTitle("");

		layoutInflater = LayoutInflater.from(this);

		recyclerView = (RecyclerView) findViewById(ViewIds.recycler_view);
		setupLayoutManager(recyclerView);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalScrollBarEnabled(true);
		// DRAGGING marks refreshing, and IDLE does a final header refresh before clearing it;
		// SETTLING after a fling leaves the flag as dragging set it.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					refreshing = true;
					onScrolling();
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					onScrollSettled();
					if (Logger2.enabled) Logger2.debug("Header refresh when settled.");
					refreshHeader(DetailActivity.this);
					refreshing = false;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (Logger2.enabled) Logger2.debug("Header refresh when scroll.");
				refreshHeader(DetailActivity.this);
			}
		});

		shadowView = findViewById(ViewIds.shadow);

		fastScroller = (FastScroller) findViewById(ViewIds.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		fastScroller.setGrabTextFromVisibleItem(true);
	}

	public final void handleExit() {
		// Once the header has faded past half or scrolled away, the plain finish is used instead
		// of the reverse transition.
		if (transitionEnabled && headerOpaque) {
			prepareExitTransition();
			ActivityCompat.finishAfterTransition(this);
		} else {
			finish();
		}
	}

	/**
	 * Before the reverse transition: the shuffle button leaves at once, so only the header image
	 * travels back.
	 */
	public final void prepareExitTransition() {
		shuffleFab.setVisibility(View.GONE);
	}

	public final void updateIdAndState(long id, PlaybackState state) {
		// onSongChanged fires only when the id differs or PlaybackState.isEquivalent rejects the
		// new state, so repeated identical events are dropped.
		if (id != songId || !PlaybackState.isEquivalent(playState, state)) {

			songId = id;
			playState = state;

			onSongChanged();
		}
	}

	public void updateShuffleVisibility() {
		// shuffleShown keeps a scroll-driven hide in force even when canShowShuffle returns true.
		shuffleFab.setVisibility(canShowShuffle() && shuffleShown ? View.VISIBLE : View.INVISIBLE);
	}

	public void onScrolling() {
	}

	public void onScrollSettled() {
	}

	public static void refreshHeader(final DetailActivity activity) {
		activity.updateHeaderPosition();
	}

	public final void updateHeaderPosition() {

		if (headerView == null || recyclerView == null) return;

		try {

			headerView.getLocationInWindow(headerLocation);
			recyclerView.getLocationInWindow(parentLocation);

			// getLocationInWindow includes the header's own translation, so it is subtracted to
			// get the untranslated position; otherwise the parallax offset would feed back into
			// the next reading.
			int header = headerLocation[1] - Math.round(headerView.getTranslationY());
			int content = parentLocation[1];
			int elementHeight = headerView.getHeight();

			if (Logger2.enabled) Logger2.debug("Header refresh Y: " + header + " parent Y: " + content);

			// y is how far the header's top sits above the list's top, clamped at 0. Example:
			// header 400 px tall, toolbar 100 px, so max = 300 and half = 150.
			int y = content - header;
			if (y < 0) y = 0;
			int max = elementHeight - toolbar.getHeight();

			// Toolbar title and shadow.
			if (y <= max) {
				// Parallax: the header moves at half the scroll speed. At y = 60 the translation
				// is 30 and the shadow and title alpha are 60/300 = 0.2.
				headerView.setTranslationY(y / 2.0F);
				shadowView.setAlpha(y / (float) (max)); // Shadow.
				toolbarTitle.setAlpha(y / (float) (max));
			} else if (y == 0) {
				shadowView.setAlpha(0.0F);
				toolbarTitle.setAlpha(0.0F);
			} else {
				shadowView.setAlpha(1.0F);
				toolbarTitle.setAlpha(1.0F);
			}

			// With half = 150 and y = 225, the image and info alpha become 1 - 75/150 = 0.5 and
			// headerOpaque turns false.
			float half = max / 2.0F;
			if (y > half) {
				headerImage.setAlpha(1.0F - (y - (float) half) / half);
				infoView.setAlpha(1.0F - (y - (float) half) / half);
				headerOpaque = false;
			} else if (y <= half) {
				headerImage.setAlpha(1.0F);
				infoView.setAlpha(1.0F);
				headerOpaque = true;
			}

			// Shuffle Button
			if (y >= max) {
				shuffleShown = false;
				if (canShowShuffle()) {
					shuffleFab.clearAnimation();
					shuffleFab.setVisibility(View.GONE);
				}
				headerOpaque = false;
			} else if (y >= half) {
				if (shuffleShown == true && canShowShuffle()) {
					shuffleShown = false;
					shuffleFab.hide();
				}
			} else {
				if (shuffleShown == false && canShowShuffle()) {
					shuffleShown = true;
					shuffleFab.show();
				}
			}

		} catch (Throwable e) {
			Logger2.logError(e);
		}

	}

	public final void updateTotalDuration(List<Song> songs) {

		// A null list gives a total of 0; the panel becomes visible only if both time views exist.
		long totalDuration = 0;
		if (songs != null) {
			for (Song song : songs) {
				totalDuration += song.duration;
			}
		}

		if (timeText != null && timePanel != null) {
			timeText.setText(AppUtils.formatDuration(totalDuration));
			timePanel.setVisibility(View.VISIBLE);
		}

	}

	public void setupLayoutManager(RecyclerView recyclerView) {
		final LinearLayoutManager layoutManager = AppUtils.createLinearLayoutManager(this);
		layoutManager.setSmoothScrollbarEnabled(true);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * On API 21+ this waits 300 ms, the transition duration. 200 ms after show(), the button is
	 * forced VISIBLE if it is not already.
	 */
	public final void showShuffleFab() {
		// Does nothing when canShowShuffle is false, and it leaves shuffleShown as it is.
		if (canShowShuffle()) {
			final Runnable showShuffleFab = new Runnable() {
				@Override
				public void run() {
					getShuffleFab(DetailActivity.this).show();
					getShuffleFab(DetailActivity.this).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getShuffleFab(DetailActivity.this).getVisibility() != View.VISIBLE) {
								getShuffleFab(DetailActivity.this).setVisibility(View.VISIBLE);
							}
						}
					}, 200);
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				shuffleFab.postDelayed(showShuffleFab, 300);
			} else {
				showShuffleFab.run();
			}
		}
	}

	@Override
	public final void onBackPressed() {
		handleExit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so items other than home are consumed without any action.
		if (item.getItemId() == android.R.id.home) {
			handleExit();
		}
		return true;
	}

	@Override
	public final void onItemRemoved(PlaybackEvent event) {
		super.onItemRemoved(event);
		// Takes the event's song id and keeps the current playback state.
		updateIdAndState(event.song.id, playState);
	}

	@Override
	public final void onItemAdded(ProgressEvent event) {
		super.onItemAdded(event);
		// Keeps the current song id and takes the event's state.
		updateIdAndState(songId, event.state);
	}

	/**
	 * Returns the value it stored.
	 */
	public static boolean setRefreshing(DetailActivity activity, boolean refreshing) {
		activity.refreshing = refreshing;
		return refreshing;
	}

	public static boolean isRefreshing(DetailActivity activity) {
		return activity.refreshing;
	}

	public static FloatingActionButton getShuffleFab(DetailActivity activity) {
		return activity.shuffleFab;
	}
}
