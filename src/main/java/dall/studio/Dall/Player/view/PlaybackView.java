/*
 * Shows the current song both as a compact playback bar and as a full player inside a sliding-up
 * panel, and sends button presses to the MusicController of the hosting MusicActivity. initViews
 * inflates the layout, caches its child views and wires every button; after that the view is
 * driven by callbacks. onItemRemoved receives song and queue details, and onItemAdded receives
 * position and play state. The sliding panel drives the cross-fade between the two layouts. The
 * fields song, album and position are shared by the button listeners, the event callbacks and the
 * two nested helpers, which compare the song again before touching the UI. setSlidingUpPanel must
 * be called before showPanel and hidePanel have any effect.
 */
package dall.studio.Dall.Player.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.PlayerActivity;
import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.MusicController;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.IconStateDrawable;
import unnamed.AppRater;
import unnamed.MediaListener;
import unnamed.TintTouchListener;
import unnamed.HoldRepeatListener;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.ImageLoader2;
import unnamed.ThemeUtils;
import unnamed.ThemeUtils2;
import unnamed.PlaybackEvent;
import unnamed.ProgressEvent;
import unnamed.RepeatMode;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.Comparators;
import unnamed.IntBoundsListener;
import unnamed.AttrRes;

/**
 * Implements MediaListener so it can receive playback events, and PanelSlideListener so the panel
 * it sits in can report drag offsets and settled states.
 */
public class PlaybackView extends RippleView implements MediaListener, SlidingUpPanelLayout.PanelSlideListener {
    /**
     * A single loader serves the bar artwork, the full artwork and the artwork check in
     * openPlayerActivity.
     */
    public ImageLoader2 artworkLoader;
    public ImageView artworkView;
    public TextView artistView;
    /**
     * normalTint marks enabled buttons and disabledTint marks shuffle or repeat when they are off;
     * accentColor is always passed as the second tint.
     */
    public int normalTint;
    public int disabledTint;
    public int accentColor;
    public View playbackBar;
    public IconStateDrawable playIconDrawable;
    /**
     * Stays false until the first onItemAdded and is passed to both play-icon drawables, so only
     * the first update sees false.
     */
    public boolean stateInitialized;
    public IconStateDrawable fullPlayIconDrawable;
    public TextView titleView;
    public ProgressView progressView;
    public SliderView seekSlider;
    public Drawable shuffleIcon;
    public Drawable repeatIcon;
    public Drawable repeatOneIcon;
    public Toast toast;
    public ImageView shuffleButton;
    public ImageView repeatButton;
    public ImageView playButton;
    /**
     * Holds at most one pending existence check, which is cancelled when a different song arrives.
     */
    public AsyncTask<Void, Void, Boolean> songCheckTask;
    /**
     * Null until setSlidingUpPanel is called; showPanel and hidePanel do nothing while it is null.
     */
    public SlidingUpPanelLayout slidingPanel;

    /**
     * The song being shown, replaced only by onItemRemoved events that carry a non-null song;
     * songs are told apart by id.
     */
    public Song song;
    public Album album;
    /**
     * Cached preference values that refreshArtworkSetting compares against to decide whether the
     * artwork must be reloaded.
     */
    public boolean showArtwork = true;
    public boolean downloadAlbumArtwork = true;
    public View fullLayout;
    public TextView fullTitleView;
    public TextView fullAlbumView;
    public TextView fullDurationView;
    public TextView trackCountView;
    public ImageView fullArtworkView;
    public TextView fullArtistView;
    public ImageView fullPlayButton;
    /**
     * Last playback position in milliseconds, copied from every progress event; while it is
     * negative, holding the full prev and next buttons does not seek.
     */
    public long position = -1;


    public PlaybackView(Context context) {
        this(context, null);
    }

    public PlaybackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end up here, so initViews runs once for every way the view is
     * created.
     */
    public PlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Reads preferences, inflates the layout, then looks up child views; the inflate must come
     * before any findViewById or the lookups return null.
     */
    public final void initViews(final Context context) {
        stateInitialized = false;

        artworkLoader = new ImageLoader2(context);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showArtwork = prefs.getBoolean("showArtwork", true);
        // If downloadAlbumArtwork has never been stored, the value under downloadArtwork is used,
        // and true if neither key exists.
        downloadAlbumArtwork = prefs.getBoolean(
                "downloadAlbumArtwork", prefs.getBoolean("downloadArtwork", true));

        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this view and
        // findViewById below can reach them.
        inflater.inflate(LayoutIds.playback, this, true);

        if (ThemeUtils2.isCustomThemeEnabled(context)) {
            findViewById(ViewIds.playback_content).setBackgroundColor(ThemeUtils2.getBackgroundColor(context));
        }

        // A tap on any part of the view that a child button does not consume opens the full player
        // screen.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayerActivity();
            }
        });

        titleView = (TextView) findViewById(ViewIds.text1);
        // Selecting a TextView lets a marquee-ellipsized title scroll; the bar title starts
        // selected, and updatePanelState moves the selection between the two titles.
        titleView.setSelected(true);
        artistView = (TextView) findViewById(ViewIds.text2);
        artworkView = (ImageView) findViewById(ViewIds.image);

        final ImageView backButton = (ImageView) findViewById(ViewIds.button1);
        playButton = (ImageView) findViewById(ViewIds.button2);
        final ImageView nextButton = (ImageView) findViewById(ViewIds.button3);
        progressView = (ProgressView) findViewById(ViewIds.progress);

        // The placeholder background comes from the custom theme when it is enabled, and from a
        // theme attribute otherwise.
        final int disabledBGTint;
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            accentColor = ThemeUtils2.getAccentColor(getContext());
            disabledBGTint = ThemeUtils2.getImageBackgroundColor(getContext());
        } else {
            accentColor = AppUtils.getThemeAttrValue(context, AttrRes.colorAccent);
            disabledBGTint = AppUtils.getThemeAttrValue(getActivity(), AttrRes.imageBackground);
        }

        // The colour is run through ThemeUtils.scale with a factor of 0.92 and becomes the
        // background behind the placeholder image in both artwork views.
        final int disabledArtworkBackground = ThemeUtils.scale(disabledBGTint, 0.92f);
        normalTint = AppUtils.getThemeAttrValue(context, AttrRes.buttonNormalTint);
        disabledTint = AppUtils.getThemeAttrValue(context, AttrRes.buttonDisabledTint);
        final Resources.Theme theme = context.getTheme();

        // Next button.
        final VectorDrawableCompat nextIcon = VectorDrawableCompat.create(context.getResources(), DrawableRes.ve_next, theme);
        // The same nextIcon instance is also given to the full next button further down.
        TintTouchListener.applyTint(nextButton, nextIcon, normalTint, accentColor, true);

        nextButton.setContentDescription(context.getText(StringRes.next));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    controller.next();
                    // The rating prompt follows next, previous and play; pausing never triggers
                    // it.
                    AppRater.showRatingPromptIfDue(getActivity());
                }
            }
        });

        // Back button.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), DrawableRes.ve_back, theme);
        TintTouchListener.applyTint(backButton, drawable, normalTint, accentColor, true);
        backButton.setContentDescription(context.getText(StringRes.previous));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    controller.previous();
                    AppRater.showRatingPromptIfDue(getActivity());
                }
            }
        });

        // Play button.
        playIconDrawable = new IconStateDrawable(normalTint, accentColor);
        playButton.setImageDrawable(playIconDrawable);
        playButton.setContentDescription(context.getText(StringRes.play));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    // Acts as a toggle: an active state pauses, and any other state resumes the
                    // current song.
                    if (PlaybackState.isActive(controller.getState())) {
                        controller.pausePlayback();
                    } else {
                        controller.playCurrent();
                        AppRater.showRatingPromptIfDue(getActivity());
                    }
                }
            }
        });

        playbackBar = findViewById(ViewIds.playback_bar);

        fullLayout = findViewById(ViewIds.playback_full);
        fullTitleView = (TextView) findViewById(ViewIds.full_text1);
        fullArtistView = (TextView) findViewById(ViewIds.full_text2);
        fullAlbumView = (TextView) findViewById(ViewIds.full_text3);
        fullDurationView = (TextView) findViewById(ViewIds.full_text4);
        trackCountView = (TextView) findViewById(ViewIds.full_text5);
        fullArtworkView = (ImageView) findViewById(ViewIds.full_image);
        seekSlider = (SliderView) findViewById(ViewIds.slider);
        // Slider values are whole seconds. The first callback refreshes the elapsed label and the
        // accessibility percentage, and the second performs the seek.
        seekSlider.setOnValueChangedListener(new IntBoundsListener() {
            @Override
            public void onLowerBound(int progress) {
                fullDurationView.setText(AppUtils.formatDuration(progress * 1000));
                final long sliderMaxSec = seekSlider.getMax();
                // Stops a percentage above 100 from being announced. For example, 90 of a 180 s
                // maximum gives 90 / 180 * 100 = 50, plus 0.5 rounds to 50%.
                if (sliderMaxSec >= progress) {
                    seekSlider.setContentDescription(getContext().getString(StringRes.seek_bar) +
                            " " + (int) (((float) progress / (float) (sliderMaxSec) * 100) + .5f) + "%");
                }
            }

            @Override
            public void onUpperBound(int progress) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    // Converts seconds to the milliseconds the controller takes, so 90 becomes
                    // 90000.
                    controller.seekTo(progress * 1000);
                }
            }
        });

        // Full play button.
        fullPlayIconDrawable = new IconStateDrawable(normalTint, accentColor);

        // Shuffle button.
        shuffleIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_shuffle, theme);

        // Repeat button.
        repeatIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_loop, theme);
        repeatOneIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_loop_one, theme);

        // Prev button.
        drawable = VectorDrawableCompat.create(getResources(), DrawableRes.ve_back, theme);

        // Shuffle button.
        shuffleButton = (ImageView) findViewById(ViewIds.full_button1);
        TintTouchListener.applyTint(
                shuffleButton, shuffleIcon, normalTint, accentColor, true);
        shuffleButton.setContentDescription(context.getText(StringRes.shuffle_on));

        // Prev button.
        final ImageView prevButton = (ImageView) findViewById(ViewIds.full_button2);
        // Each repeat while the button is held rewinds by computeSeekStep(count) milliseconds and
        // clamps at zero. For example, position 12000 at count 3 becomes 7000, and position 3000
        // becomes 0.
        TintTouchListener.applyTintWithListener(prevButton, drawable, normalTint, accentColor, true,
                new HoldRepeatListener(400, 600) {
                    @Override
                    public void onRepeat(int count) {
                        final MusicController controller = getMusicController();
                        if (controller != null) {
                            // The position must come from a progress event and a song must be
                            // loaded. position is updated here, so repeated steps add up until the
                            // next progress event overwrites it.
                            if (position >= 0 && song != null) {
                                final int step = computeSeekStep(count);
                                position -= step;
                                if (position < 0) {
                                    position = 0;
                                }
                                controller.seekTo((int) position);
                            }
                        }
                    }
                });
        prevButton.setContentDescription(context.getString(StringRes.previous));

        fullPlayButton = (ImageView) findViewById(ViewIds.full_button3);
        fullPlayButton.setImageDrawable(fullPlayIconDrawable);
        fullPlayButton.setContentDescription(context.getText(StringRes.play));

        // Next button.
        final ImageView fullNextButton = (ImageView) findViewById(ViewIds.full_button4);
        TintTouchListener.applyTintWithListener(fullNextButton, nextIcon, normalTint, accentColor, true,
                new HoldRepeatListener(400, 600) {
                    @Override
                    public void onRepeat(int count) {
                        final MusicController controller = getMusicController();
                        if (controller != null) {
                            if (position >= 0 && song != null) {
                                final int step = computeSeekStep(count);
                                position += step;
                                // Clamps to the song length. For example, duration 200000,
                                // position 185000 and count 12 give a 20000 step, so 205000 is
                                // clamped to 200000.
                                if (position > song.duration) {
                                    position = (int) song.duration;
                                }
                                controller.seekTo((int) position);
                            }
                        }
                    }
                });
        fullNextButton.setContentDescription(context.getString(StringRes.next));

        // Repeat button.
        repeatButton = (ImageView) findViewById(ViewIds.full_button5);
        // Gives the repeat button its starting look; updateRepeatButton resyncs it on every
        // progress event.
        TintTouchListener.applyTint(repeatButton, repeatIcon, normalTint, accentColor, true);
        repeatButton.setContentDescription(context.getText(StringRes.repeat_all));

        // Shuffle, repeat, play, next and prev buttons listeners.
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    final boolean shuffle = controller.isShuffleEnabled();

                    // Works on a new list, so the removing, shuffling and sorting below change
                    // only the order of this copy.
                    final List<Song> currentList =
                            new ArrayList<>(controller.getQueue());

                    // Get the current song if available.
                    Song rndSong = null;
                    // rndSong is the playing song only when the queue index lies inside the list;
                    // otherwise it stays null.
                    int nowPlayingIdx = controller.getQueueIndex();
                    if (nowPlayingIdx >= 0 && nowPlayingIdx < currentList.size()) {
                        rndSong = currentList.get(nowPlayingIdx);
                    }

                    if (shuffle) {
                        // Try to restore the order from before shuffling.
                        List<Song> backupList = PlaybackQueueHelper.reorderByIds(
                                currentList, controller.getSequence());

                        if (backupList != null) {
                            // Put back the current song at its old position.
                            final int oldPosition = backupList.indexOf(rndSong);
                            // The last argument to setQueue matches the new shuffle state: false
                            // here and true when shuffling.
                            controller.setQueue(backupList, oldPosition, false);
                        } else {
                            // Sort the current list since we
                            // couldn't retrieve the list from before shuffling.
                            AppUtils.sortSafely(currentList, Comparators.getSongTitleComparator());

                            // Put back the current song at its old position.
                            final int oldPosition = currentList.indexOf(rndSong);
                            controller.setQueue(
                                    currentList, oldPosition, false);
                        }

                        updateShuffleButton(false);
                        showToast(StringRes.shuffle_off);
                    } else {
                        // Save the list of song's IDs which will be used to get
                        // back its original order if needed.
                        controller.setSequence(
                                PlaybackQueueHelper.toIds(currentList));

                        // Remove the current song from the list.
                        if (rndSong != null) {
                            currentList.remove(rndSong);
                        }

                        // Shuffle.
                        Collections.shuffle(currentList, new Random());

                        // Put the current song at the start
                        // of the list if it is available.
                        if (rndSong != null) {
                            // Putting the playing song at index 0 and committing with index 0
                            // keeps it current. For example, [A,B,C,D] with C playing might
                            // shuffle [A,B,D] to [D,A,B] and give [C,D,A,B].
                            currentList.add(0, rndSong);
                        }

                        // Commit the changes.
                        controller.setQueue(currentList, 0, true);

                        updateShuffleButton(true);
                        showToast(StringRes.shuffle_on);
                    }
                }
            }
        });

        // A short tap on the full prev button skips back; the hold behaviour comes from the
        // listener attached earlier. Unlike the bar button, it shows no rating prompt.
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) controller.previous();
            }
        });

        fullPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the bar play button, any Throwable here is caught and shown through
                // showErrorRes, so a failing controller call does not propagate out of the click.
                try {
                    final MusicController controller = getMusicController();
                    if (controller != null) {
                        if (PlaybackState.isActive(controller.getState())) {
                            controller.pausePlayback();
                        } else {
                            controller.playCurrent();
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.showErrorRes(
                            getActivity(), StringRes.operation_failed, e, true);
                }
            }
        });

        fullNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    controller.next();
                    AppRater.showRatingPromptIfDue(getActivity());
                }
            }
        });

        repeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final MusicController controller = getMusicController();
                if (controller != null) {
                    // Moves to whatever RepeatMode.next() returns, applies it, refreshes the
                    // button, then names the new mode in a toast.
                    RepeatMode repeatMode = controller.getRepeatMode().next();
                    controller.setRepeatMode(repeatMode);
                    updateRepeatButton(repeatMode);
                    showToast(repeatMode.getLabelRes());
                }
            }
        });

        // Placeholders stay in place until ArtworkCallback delivers a bitmap for the current song.
        artworkView.setImageResource(DrawableRes.img_album);
        fullArtworkView.setImageResource(DrawableRes.img_album);

        // Both artwork views get their own ColorDrawable instance built from the same scaled
        // colour.
        ViewCompat.setBackground(artworkView, new ColorDrawable(disabledArtworkBackground));
        ViewCompat.setBackground(fullArtworkView, new ColorDrawable(disabledArtworkBackground));
    }

    /**
     * Returns null unless the host activity is a MusicActivity, and every caller in this class
     * checks for null before using the result.
     */
    public MusicController getMusicController() {
        final Activity activity = getActivity();
        if (activity instanceof MusicActivity) {
            return (((MusicActivity) activity).getPlayerService());
        }

        return null;
    }

    /**
     * Does nothing without both an activity and a song. It passes the song and album as extras and
     * uses a shared-element transition only when artwork can be found.
     */
    public final void openPlayerActivity() {
        final Activity activity = getActivity();
        if (activity != null && song != null) {
            Intent intent = new Intent(activity, PlayerActivity.class);

            AppUtils.putParcelableExtra(intent, "song", song);
            AppUtils.putParcelableExtra(intent, "album", album);

            intent.putExtra("PULSAR.REFERRER_NAME", "playback fragment");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Scene transitions need API 21 or later, and the transition is used only when either
            // the song lookup or the album lookup returns artwork.
            final boolean transition = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && (artworkLoader.loadSongArtwork(song) != null ||
                    artworkLoader.loadAlbumBitmap(
                            album, false) != null));
            if (transition) {
                intent.putExtra("orientation", getResources().getConfiguration().orientation);

                List<Pair<View, String>> pairs = new ArrayList<>();

                View decor = null;
                View navigation = null;

                // Sharing the navigation bar background under its platform transition name makes
                // it part of the scene transition.
                if (activity.getWindow() != null) {
                    decor = activity.getWindow().getDecorView();
                    if (decor != null) {
                        navigation = decor.findViewById(android.R.id.navigationBarBackground);
                    }
                }

                if (navigation != null) {
                    pairs.add(Pair.create(navigation, "android:navigation:background"));
                }

                // The shared image is the artwork that is visible at the moment: the bar image
                // while the bar shows, otherwise the full one.
                if (playbackBar.getVisibility() == VISIBLE) {
                    pairs.add(Pair.create(artworkView, "shared_element_image"));
                } else {
                    pairs.add(Pair.create(fullArtworkView, "shared_element_image"));
                }

                final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity, pairs.toArray(new Pair[pairs.size()]));
                // If the animated start throws, the error is logged and a plain start follows, so
                // the player still opens.
                try {
                    ContextCompat.startActivity(activity, intent, options.toBundle());
                } catch (Throwable ex) {
                    Logger2.logError(ex);
                    activity.startActivity(intent);
                }
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Only COLLAPSED and EXPANDED change anything here. Other states leave the visibility and
     * alpha that onPanelSlide last set.
     */
    public final void updatePanelState(SlidingUpPanelLayout.PanelState st) {
        if (st == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            titleView.setSelected(true);
            fullTitleView.setSelected(false);
            playbackBar.setVisibility(VISIBLE);
            fullLayout.setVisibility(INVISIBLE);
        } else if (st == SlidingUpPanelLayout.PanelState.EXPANDED) {
            titleView.setSelected(false);
            fullTitleView.setSelected(true);
            playbackBar.setVisibility(INVISIBLE);
            fullLayout.setVisibility(VISIBLE);

            final Activity activity = getActivity();
            // Logged only on expansion, with the host activity's simple class name or the text
            // "null".
            Analytics.logEvent("slide_panel", "slide up",
                    activity == null ? "null" : activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Cross-fades the two layouts: at offset 0.25 the full layout has alpha 0.25 and the bar
        // 0.75. Both stay visible while dragging until updatePanelState hides one when the panel
        // settles.
        fullLayout.setAlpha(slideOffset);
        playbackBar.setAlpha(1f - slideOffset);

        playbackBar.setVisibility(VISIBLE);
        fullLayout.setVisibility(VISIBLE);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState prevState, SlidingUpPanelLayout.PanelState newState) {
        updatePanelState(newState);
    }

    /**
     * Reloads both artwork views only when a preference actually changed and a song is loaded,
     * then stores the new values so the next call compares against them.
     */
    public void refreshArtworkSetting() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean loadArtwork = prefs.getBoolean("showArtwork", true);
        final boolean downloadArtwork = prefs.getBoolean(
                "downloadAlbumArtwork", prefs.getBoolean("downloadArtwork", true));

        if (loadArtwork != showArtwork || downloadArtwork != downloadAlbumArtwork) {
            if (artworkView != null && song != null) {
                artworkLoader.displaySong(song, album, null, artworkView, DrawableRes.img_album, true);
                artworkLoader.displaySong(song, album, null, fullArtworkView, DrawableRes.img_album, true);
            }

            showArtwork = loadArtwork;
            downloadAlbumArtwork = downloadArtwork;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onItemRemoved(final PlaybackEvent event) {
        if (event.song == null) {
            return;
        }

        // A new id causes a full reset of text, durations, album, artwork and the existence check.
        // The same id with a changed title, album or artist only refreshes the text.
        boolean songChanged = song == null || song.id != event.song.id;
        if (songChanged) {
            song = event.song;
            titleView.setText(song.title);
            artistView.setText(
                    "<unknown>".equals(song.artist)
                            ? getContext().getString(StringRes.unknown_artist)
                            : song.artist);
            // Durations are in milliseconds and both bars use seconds, so 245000 becomes 245.
            progressView.setMax((int) (song.duration / 1000));
            seekSlider.setMax((int) (song.duration / 1000));
            seekSlider.setValue(0);
            seekSlider.setContentDescription(getContext().getString(StringRes.seek_bar) + " 0%");

            // album is replaced only when the song id changes.
            album = event.album;

            fullTitleView.setText(song.title);
            fullArtistView.setText("<unknown>".equals(
                    song.artist) ? getContext().getString(StringRes.unknown_artist) : song.artist);
            fullAlbumView.setText(song.album);
            fullDurationView.setText(AppUtils.formatDuration(0));

            // The callback holds on to this song's id, so a load that finishes after the song has
            // changed is ignored.
            artworkLoader.displaySongWithDrawable(song, album,
                    new ArtworkCallback(song.id, artworkView, fullArtworkView),
                    null, null, true);

            // Cancels a check for the previous song that has not finished, so at most one check is
            // pending.
            if (songCheckTask != null && songCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                songCheckTask.cancel(true);
            }

            // If the new check finds the song missing, it hides the panel.
            songCheckTask = new SongCheckTask(this, song);
            songCheckTask.executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (!TextUtils.equals(event.song.title, song.title) ||
                !TextUtils.equals(event.song.album, song.album) ||
                !TextUtils.equals(event.song.artist, song.artist)) {
            song = event.song;
            titleView.setText(song.title);
            artistView.setText("<unknown>".equals(
                    song.artist) ? getContext().getString(StringRes.unknown_artist) : song.artist);
            fullTitleView.setText(song.title);
            fullArtistView.setText("<unknown>".equals(
                    song.artist) ? getContext().getString(StringRes.unknown_artist) : song.artist);
            fullAlbumView.setText(song.album);
        }

        // queuePosition is zero-based, so position 0 in a queue of 12 shows as "1/12".
        trackCountView.setText(String.format("%d/%d", (event.queuePosition + 1), event.queueSize));

        // Every event that carries a song makes sure the panel is showing, collapsing it if it was
        // hidden.
        showPanel(false);
    }

    /**
     * Handles a position and state event: it updates the play icons, progress, slider and shuffle
     * and repeat buttons, and hides the panel on stop.
     */
    @Override
    public void onItemAdded(final ProgressEvent event) {
        // Copied even when it is -1, which disables hold-to-seek until a real position arrives.
        position = event.position;

        final IconStateDrawable.ToggleCheck toggleCheck = new IconStateDrawable.ToggleCheck() {

            @Override
            public boolean toggle() {
                // Returns true when the controller's active state matches
                // playIconDrawable.isPlaying(); the same check is given to both drawables, though
                // it reads only the bar drawable.
                return getMusicController() != null && PlaybackState.isActive(
                        getMusicController().getState()) == playIconDrawable.isPlaying();
            }
        };

        playIconDrawable.update(
                stateInitialized, toggleCheck);
        fullPlayIconDrawable.update(
                stateInitialized, toggleCheck);

        stateInitialized = true;

        playButton.setContentDescription(PlaybackState.isActive(event.state)
                ? getContext().getString(StringRes.pause)
                : getTextById(StringRes.play));

        fullPlayButton.setContentDescription(PlaybackState.isActive(event.state)
                ? getContext().getString(StringRes.pause) : getTextById(StringRes.play));

        // -1 means the event has no position, so the bar keeps its last value.
        if (event.position != -1) {
            progressView.setProgress((int) (event.position / 1000L));
        }

        // Skipped while the user is touching the slider, so an incoming position does not drag the
        // thumb away from the finger.
        if (!seekSlider.isTouching() && event.position != -1) {
            fullDurationView.setText(AppUtils.formatDuration(event.position));
            seekSlider.setValue((int) (event.position / 1000L));

            // The maximum is in seconds and the position in milliseconds. For example, a 245 s
            // maximum gives 245000, and position 61250 gives 25 + 0.5, which is 25%.
            long sliderMaxMs = seekSlider.getMax() * 1000;
            if (sliderMaxMs >= event.position) {
                seekSlider.setContentDescription(getContext().getString(StringRes.seek_bar) +
                        " " + (int) (((float) (event.position) / (float) sliderMaxMs * 100) + .5f) + "%");
            }
        }

        // Resyncing on every progress event makes shuffle and repeat changes made outside this
        // view show up here.
        final MusicController controller = getMusicController();
        if (controller != null) {
            updateShuffleButton(controller.isShuffleEnabled());
            updateRepeatButton(controller.getRepeatMode());
        }

        // If the player has been stopped, slide down the panel.
        if (event.state == PlaybackState.STATE_STOPPED) {
            hidePanel(false);
        }
    }

    /**
     * REPEAT_NONE uses the disabled tint with a false flag. REPEAT_ALL and REPEAT_ONE use the
     * normal tint, and REPEAT_ONE also swaps in its own icon.
     */
    public final void updateRepeatButton(RepeatMode mode) {
        switch (mode) {
            case REPEAT_NONE:
                TintTouchListener.applyTint(repeatButton, repeatIcon, disabledTint, accentColor, false);
                repeatButton.setContentDescription(getTextById(StringRes.repeat_off));
                break;
            case REPEAT_ALL:
                TintTouchListener.applyTint(repeatButton, repeatIcon, normalTint, accentColor, true);
                repeatButton.setContentDescription(getTextById(StringRes.repeat_all));
                break;
            case REPEAT_ONE:
                TintTouchListener.applyTint(repeatButton, repeatOneIcon, normalTint, accentColor, true);
                repeatButton.setContentDescription(getTextById(StringRes.repeat_one));
                break;
        }
    }

    /**
     * The tint and the last flag both follow the shuffle state, and the description names the
     * current state.
     */
    public final void updateShuffleButton(boolean shuffle) {
        TintTouchListener.applyTint(
                shuffleButton, shuffleIcon, shuffle ? normalTint : disabledTint, accentColor, shuffle);

        shuffleButton.setContentDescription(getTextById(
                shuffle ? StringRes.shuffle_on : StringRes.shuffle_off));
    }

    /**
     * A hidden panel is collapsed; in any other state the current state is reapplied, so the
     * visible layout matches it.
     */
    public void showPanel(boolean immediate) {
        if (slidingPanel != null) {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                // Just update the state.
                updatePanelState(slidingPanel.getPanelState());
            }
        }
    }

    public void hidePanel(boolean immediate) {
        if (slidingPanel != null) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    public final CharSequence getTextById(int id) {
        return getContext().getText(id);
    }

    /**
     * Cancelling the previous toast keeps quick repeated taps from queueing messages.
     */
    public final void showToast(int id) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        toast.show();
    }

    private Activity getActivity() {
        return AppUtils.getActivity(getContext());
    }

    /**
     * Must be called for showPanel and hidePanel to work, and for SongCheckTask to be able to hide
     * the panel.
     */
    public void setSlidingUpPanel(SlidingUpPanelLayout slidingUpPanel) {
        slidingPanel = slidingUpPanel;
    }

    // Seek step in milliseconds, growing the longer the button is held.
    public final int computeSeekStep(int count) {
        int step;

        // A count up to 5, including zero or below, gives 5000; 6 to 10 gives 10000; 11 to 20
        // gives 20000; anything higher gives 30000.
        if (count <= 5) {
            step = 5000;
        } else if (count <= 10) {
            step = 10000;
        } else if (count <= 20) {
            step = 20000;
        } else {
            step = 30000;
        }
        return step;
    }

    /**
     * Static, holding the view only through a WeakReference, so a pending check does not keep the
     * view alive.
     */
    public static class SongCheckTask extends AsyncTask<Void, Void, Boolean> {
        public final Song song;
        public final WeakReference<PlaybackView> playbackViewRef;

        public SongCheckTask(PlaybackView parent, Song song) {
            this.song = song;
            playbackViewRef = new WeakReference<>(parent);
        }

        @SuppressLint("WrongThread")
        @Override
        public Boolean doInBackground(Void... params) {
            // A null song gives false, and a song outside the library gives true. If the view is
            // gone the result is true, otherwise it is whatever songExists returns for its id.
            if (song != null) {
                if (song.isInLibrary()) {
                    final PlaybackView parent = playbackViewRef.get();
                    if (parent != null && parent.getContext() != null) {
                        final ContentResolver resolver = parent.getContext().getContentResolver();
                        return MediaStoreQueries.songExists(
                                resolver, song.id);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Hides the panel only when the view is still alive, its song is the same object this
            // check started with, and the result is false; a later Song object for the same id
            // makes the result ignored.
            if (playbackViewRef.get() != null &&
                    song == playbackViewRef.get().song &&
                    Boolean.FALSE.equals(result)) {
                if (playbackViewRef.get() != null) {
                    playbackViewRef.get().hidePanel(false);
                }
            }
        }
    }

    /**
     * An inner class, so it reads the view's current song; it holds the two image views only
     * through weak references.
     */
    public class ArtworkCallback extends ImageLoader2.LoadCallback {
        public final long songId;
        public final WeakReference<ImageView> artworkRef;
        public final WeakReference<ImageView> fullArtworkRef;

        public ArtworkCallback(long songId, ImageView artwork, ImageView fullArtwork) {
            this.songId = songId;
            artworkRef = new WeakReference<>(artwork);
            fullArtworkRef = new WeakReference<>(fullArtwork);
        }

        @Override
        public void onLoadFailed() {
            super.onLoadFailed();

            // A failure for a song that is no longer current is ignored; otherwise both images
            // fall back to the placeholder.
            if (PlaybackView.this.song != null &&
                    PlaybackView.this.song.id == songId) {
                final ImageView artwork = artworkRef.get();
                if (artwork != null) {
                    artwork.setImageResource(DrawableRes.img_album);
                }

                final ImageView fullArtwork = fullArtworkRef.get();
                if (fullArtwork != null) {
                    fullArtwork.setImageResource(DrawableRes.img_album);
                }
            }
        }

        @Override
        public void onLoadSuccess(Bitmap loadedImage) {
            super.onLoadSuccess(loadedImage);

            // The bitmap is applied only if the song id still matches, so a slow load cannot
            // overwrite a newer song's artwork.
            if (PlaybackView.this.song != null &&
                    PlaybackView.this.song.id == songId) {
                final ImageView artwork = artworkRef.get();
                if (artwork != null) {
                    artwork.setImageBitmap(loadedImage);
                }

                final ImageView fullArtwork = fullArtworkRef.get();
                if (fullArtwork != null) {
                    fullArtwork.setImageBitmap(loadedImage);
                }
            }
        }
    }
}
