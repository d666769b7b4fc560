/*
 * Runs the full-screen now-playing screen, driven by a bound MusicController service. setupContent
 * builds every view and listener, then, unless the storage permission request is still pending,
 * loadSongFromIntent resolves the song to show and setSongInfo and startSharedTransition display
 * it. onServiceConnected and updatePlayerState copy the service's queue, index, shuffle, repeat
 * and play state into the pager and buttons. onItemAdded handles position and state events, and
 * onItemRemoved handles song-change events. The LyricsLoadTask and MediaInfoTask background tasks
 * apply their results only while currentSong2 still has the path they were started for, so late
 * results for a skipped song are dropped.
 */
package dall.studio.Dall.Player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.MenuItemCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.LyricsView;
import dall.studio.Dall.Player.view.SliderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import unnamed.DimenRes;
import unnamed.ByteSource;
import unnamed.MusicController;
import unnamed.DeleteTask;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.AlbumFetchTask;
import unnamed.IconStateDrawable;
import unnamed.AppRater;
import unnamed.TintTouchListener;
import unnamed.SmartPlaylistDao;
import unnamed.PlaybackSpeedDialog;
import unnamed.HoldRepeatListener;
import unnamed.ArtistPickerTask;
import unnamed.StyleIds;
import unnamed.PlaybackQueueHelper;
import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.SetAsDialog;
import unnamed.AlbumCallback;
import unnamed.IntList;
import unnamed.DeleteConfirmDialog;
import unnamed.SleepTimerDialog;
import unnamed.ThemeUtils;
import unnamed.TimedEntryList;
import unnamed.ThemeUtils2;
import unnamed.ThemeTints;
import unnamed.PlaybackEvent;
import unnamed.ProgressEvent;
import unnamed.RepeatMode;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.LyricsUtils;
import unnamed.PlaylistPickerDialog2;
import unnamed.Comparators;
import unnamed.IntBoundsListener;
import unnamed.FftProcessor;
import unnamed.AttrRes;
import unnamed.ShaderRenderer;
import unnamed.FavoritesDb;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.PlaybackState;
import unnamed.DrawableRes;
import unnamed.LayoutIds;

public class PlayerActivity extends MusicActivity implements Visualizer.OnDataCaptureListener {

    /**
     * currentIndex is the queue index of the page the pager shows, and -1 until the queue has been
     * loaded; onPageSelected only asks the service to change tracks when it is not -1 and differs
     * from the newly selected page. visualizerSession is the audio session the current Visualizer
     * was built for; onItemAdded compares it with the service's session to tell when the
     * Visualizer must be recreated.
     */
    public int currentIndex = -1, visualizerSession;

    /**
     * sampleRateView, bitrateView and formatView are cleared in MediaInfoTask.onPreExecute and
     * filled by its onPostExecute. trackView shows the one-based queue position as "n/m".
     * positionView follows both progress events and seek-bar drags.
     */
    public TextView titleView, artistView, albumView, trackView, positionView,
            durationView, sampleRateView, formatView, speedText, bitrateView, lyricsText;

    /**
     * Shows timed lyrics from a TimedEntryList and is advanced by onItemAdded while it is visible.
     * Plain lyrics go to lyricsText inside lyricsScroller instead, and only one of the two is made
     * visible at a time.
     */
    public LyricsView lyricsView;

    /**
     * Holds the sample rate, bitrate and format labels. It is hidden on every song change (GONE in
     * tall portrait, INVISIBLE otherwise) and faded back in only when MediaInfoTask delivers
     * results.
     */
    public View mediaPanel;
    /**
     * Container behind the artwork. Its background is cleared to transparent while a
     * shared-element transition runs and is restored once the pager takes over again.
     */
    public View frameView;
    public View lyricsPanel, speedContainer, lyricsScroller;
    /**
     * albumArt is visible only during the shared-element enter and return transitions; the rest of
     * the time the pager shows the artwork. The shuffle and repeat buttons are recoloured by
     * updateShuffleIcon and updateRepeatIcon.
     */
    public ImageView albumArt, shuffleButton, repeatButton;
    public ImageView playButton;

    /**
     * The last toast shown by showToast is kept so it can be cancelled before the next one
     * appears; rapid shuffle or repeat taps therefore replace the message rather than queue up
     * behind it.
     */
    public Toast toast;

    /**
     * doubleTapped becomes true whenever toggleLyricsPanel takes its opening branch, and
     * LyricsLoadTask reads it when choosing whether to delay auto-opening. sharedTransition is
     * true only while entry ran with an artwork transition. playing caches the last play state
     * drawn, so the play/pause icon animates only on a real change.
     */
    public boolean doubleTapped, sharedTransition = false, playing = false;

    /**
     * Colours read from theme attributes in setupContent and used for the play/pause drawable and
     * the shuffle, repeat, previous and next buttons.
     */
    public int activeTint, disabledTint, accentTint;

    /**
     * shuffleOn caches the shuffle state last drawn. serviceBound is set in onServiceConnected and
     * cleared on disconnect; while it is false, pager page selections never reach the service.
     */
    public boolean shuffleOn, serviceBound;

    /**
     * Repeat mode last drawn on repeatButton. setupContent sets it to REPEAT_ALL together with the
     * matching icon, so updateRepeatIcon redraws only when the service reports a different mode.
     */
    public RepeatMode repeatMode;

    public FloatingActionButton fab;

    /**
     * Created on the first updatePlayerState that finds a bound service, and reused afterwards
     * with a fresh copy of the queue. scrollToItem reads it directly, so callers reach it only
     * once the adapter exists.
     */
    public SongPagerAdapter pagerAdapter;

    /**
     * Rebuilt on every onCreateOptionsMenu; updateShareIntent does nothing until it exists.
     */
    public ShareActionProvider shareProvider;

    public ViewPager pager;

    public Drawable shuffleIcon, repeatIcon, repeatOneIcon, placeholderDrawable;

    /**
     * Play/pause icon shared by playButton, updatePlayerState and onItemAdded; each of them passes
     * it a check that compares the service's live state with the drawable's own playing flag.
     */
    public IconStateDrawable playPauseDrawable;

    /**
     * pendingSong is a song opened through ACTION_VIEW. updatePlayerState turns it into a one-song
     * queue once the service is available, then clears it so it is queued only once. currentSong2
     * is the song whose details are on screen.
     */
    public Song currentSong2, pendingSong = null;
    public Album currentAlbum2;

    /**
     * At most one of these holds content after LyricsLoadTask.onPostExecute: lyricsString for
     * untimed text, lyrics for a timed list. setSongInfo clears lyricsString on every song change,
     * and the options menu shows the lyrics item only while either is set.
     */
    public String lyricsString;
    public TimedEntryList lyrics;

    public TextureView textureView;

    public Visualizer visualizer;

    /**
     * Maximum Visualizer capture size, capped at 512 in setupContent. The renderer is built for
     * half of it, matching the half-length slices passed on from each capture callback.
     */
    public int captureSize;

    /**
     * Receives waveform slices through setDataSource and FFT slices through setProcessor. Its
     * rendering is paused and resumed with the activity lifecycle, the play state and the
     * visualizer menu toggle.
     */
    public ShaderRenderer visualizerRenderer;

    /**
     * Ringtone ids and the song uri waiting for write-settings access. onActivityResult applies
     * them when request 1012 comes back with the access granted.
     */
    public Pair<IntList, Uri> pendingRingtone;

    public GestureDetector gestureDetector;

    /**
     * mainHandler debounces pager swipes into track changes. lyricsHandler carries the delayed
     * visualizer pause from onItemAdded. Each clears its own pending callbacks before posting a
     * new one, so only the latest request survives.
     */
    public final Handler mainHandler = new Handler(), lyricsHandler = new Handler();

    /**
     * Last playback position in milliseconds reported by a progress event, -1 until the first one.
     * The hold-to-seek listeners step this local copy and require it to be at least 0; the next
     * progress event overwrites their changes.
     */
    public long position = -1;

    /**
     * True while storage permission request 1011 is outstanding. It stops setupContent from
     * loading the song and onServiceConnected from syncing the queue until
     * onRequestPermissionsResult does both.
     */
    public boolean awaitingPermission = false;

    public SliderView seekBar;

    /**
     * Compiled lazily on the first isHtmlLyric call and reused for every later lyric check.
     */
    public Pattern htmlPattern;

    /**
     * When this activity is the root of its task, MainActivity is started before finishing so the
     * user lands on the main screen instead of leaving the app; CLEAR_TOP reuses an existing
     * MainActivity instance and drops anything above it.
     */
    @UiThread
    public final void exitToMainScreen() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Called from onBackPressed when another activity sits below this one in the task.
     * applyStartupSettings tints the navigation bar on entry, and this undoes it. With a shared
     * transition it rebuilds the static albumArt view so the return transition has a target;
     * without artwork, without a service, or when playback is stopped, it simply finishes.
     */
    @UiThread
    public final void finishOrReturn() {
        ThemeTints.tintNavigationBar(this, false);

        if (sharedTransition) {
            final MusicController service = getPlayerService();
            Bitmap bitmap = imageLoader.loadSongArtwork(currentSong2);

            if (bitmap == null) {
                bitmap = imageLoader.loadAlbumBitmap(currentAlbum2, false);
            }
            if (bitmap == null || service == null || service.getState() == PlaybackState.STATE_STOPPED) {
                finish();
            } else {
                albumArt.setImageBitmap(bitmap);
                albumArt.setVisibility(View.VISIBLE);
                // The pager, FAB, frame background and visualizer surface are hidden so only the
                // artwork image animates back. The service is unbound before the return transition
                // starts.
                pager.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
                frameView.setBackgroundColor(Color.TRANSPARENT);
                textureView.setVisibility(View.GONE);
                unbindMusicService();
                ActivityCompat.finishAfterTransition(this);
            }
        } else {
            finish();
        }
    }

    /**
     * Decides whether entry animates the artwork from the previous screen. Every one of these must
     * hold: a bitmap (song artwork, else album artwork), an "orientation" extra equal to the
     * current orientation, API 21 or later, and an album extra. For example, a launch from
     * portrait that is shown in landscape, or a launch without the orientation extra (which
     * defaults to -1), gets no transition.
     */
    @UiThread
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void startSharedTransition(@NonNull Song song) {
        final Intent intent = getIntent();
        final Album album = (Album) AppUtils.getParcelableExtra(intent, "album");
        Bitmap bitmap = null;
        if (album != null) {
            // currentAlbum2 is replaced only when the intent carries an album; otherwise whatever
            // album was already set stays.
            currentAlbum2 = album;
        }

        bitmap = imageLoader.loadSongArtwork(song);

        if (bitmap == null) {
            bitmap = imageLoader.loadAlbumBitmap(album, false);
        }
        // Comparing the launch orientation guards against the case where the screen rotated
        // between the tap and this activity appearing, since the shared element's position would
        // no longer match.
        sharedTransition = bitmap != null && intent.getIntExtra("orientation", -1) == getResources().getConfiguration().orientation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedTransition) {
            if (album != null) {
                albumArt.setImageBitmap(bitmap);
                final TransitionSet trans = new TransitionSet();

                trans.addTransition(new ChangeBounds());
                trans.addTransition(new ChangeImageTransform());
                trans.setInterpolator(new FastOutSlowInInterpolator());
                trans.setDuration(300);
                albumArt.setTransitionName("shared_element_image");
                trans.addTarget(albumArt);

                getWindow().setSharedElementEnterTransition(trans);
                // The enter transition is held back until albumArt's first pre-draw, when the
                // bitmap has been laid out, so the animation starts from a measured view.
                ActivityCompat.postponeEnterTransition(this);
            } else {
                sharedTransition = false;
            }
        } else {
            sharedTransition = false;
        }
        if (sharedTransition) {
            pager.setVisibility(View.GONE);
            albumArt.setVisibility(View.VISIBLE);
            frameView.setBackgroundColor(Color.TRANSPARENT);
            albumArt.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so the postponed transition is started
                            // only once, not on every later redraw.
                            albumArt.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);

                            try {
                                ActivityCompat.startPostponedEnterTransition(PlayerActivity.this);
                            } catch (Throwable ignored) {
                                Logger2.logError(ignored);
                            }
                            // Six hundred milliseconds is twice the 300 ms transition. After it,
                            // the static image is swapped for the live pager and the frame gets
                            // its theme background back.
                            albumArt.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pager.setVisibility(View.VISIBLE);
                                    albumArt.setVisibility(View.GONE);
                                    int bgColor = isDarkTheme() ? ThemeUtils2.getBackgroundColor(PlayerActivity.this) :
                                            ThemeUtils.getThemeColor(PlayerActivity.this, AttrRes.imageBackground);
                                    frameView.setBackgroundColor(bgColor);
                                }
                            }, 600);
                            return true;
                        }
                    });
        } else {
            albumArt.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acts in portrait. It compares sizes in dp: the reserved portrait_min_content_height is
     * converted to whole dp and subtracted from the screen height. If what remains is at least the
     * screen width, the view becomes a width-by-width square. Otherwise it is full width with the
     * remaining height converted back to pixels. Example: 360 dp wide, 640 dp high, 240 dp
     * reserved leaves 400, which is at least 360, so the view is square; 320 dp reserved leaves
     * 320, so the height becomes 320 dp.
     */
    public final void adjustPortraitSize(@NonNull View view) {
        final Configuration configuration = getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            int sw = configuration.screenWidthDp, width = getResources().getDisplayMetrics().widthPixels,
                    height = configuration.screenHeightDp, hpx = (int) (getResources().getDimension(DimenRes.portrait_min_content_height) / getResources().getDisplayMetrics().density + 0.5);

            // Below API 19 the reserved height grows by 25 dp, so the square layout needs more
            // free height on those versions.
            if (Build.VERSION.SDK_INT < 19) {
                hpx += 25;
            }
            height -= hpx;

            if (height >= sw) {
                view.getLayoutParams().width = width;
                view.getLayoutParams().height = width;
            } else {
                view.getLayoutParams().width = width;
                view.getLayoutParams().height = (int) (height * getResources().getDisplayMetrics().density + 0.5);
            }
        }
    }

    @Override
    public void applyStartupSettings() {
        ThemeTints.tintNavigationBar(this, true);
    }

    /**
     * True when the text contains anything shaped like a tag, "<" followed by at least one non-">"
     * character and then ">", anywhere, with DOTALL letting ".*" cross line breaks. "a\n<b>x</b>"
     * matches; "a < b" does not, because no ">" closes it. Null and empty text return false.
     */
    public final boolean isHtmlLyric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (htmlPattern == null) {
            htmlPattern = Pattern.compile(".*<[^>]+>.*", Pattern.DOTALL);
        }

        return htmlPattern.matcher(text).matches();
    }

    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Portrait with a height-to-width pixel ratio of at least 1.8. For example, 2160/1080 = 2.0
     * passes and 1920/1080 ≈ 1.78 does not. It selects the vertical layout and whether mediaPanel
     * is hidden with GONE or INVISIBLE.
     */
    public final boolean isTallPortrait() {
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        float ratio = (float) getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels;

        return isPortrait && ratio >= 1.8;
    }

    /**
     * Pulls queue, index, shuffle, repeat and play state from the service and applies them to the
     * buttons and the pager. A queued ACTION_VIEW song is started first, so the index read
     * afterwards already reflects it. An index of -1 means nothing is queued, and the screen is
     * left.
     */
    public final void updatePlayerState() {
        final MusicController service = getPlayerService();

        if (service != null) {
            if (pendingSong != null) {
                final List<Song> songList = new ArrayList<>();

                songList.add(pendingSong);
                PlaybackQueueHelper.playFrom(this, songList, pendingSong);
                pendingSong = null;
            }

            int index = service.getQueueIndex();

            if (index == -1) {
                exitToMainScreen();
                return;
            }
            updateShuffleIcon(service.isShuffleEnabled());

            updateRepeatIcon(service.getRepeatMode());
            playing = PlaybackState.isActive(service.getState());
            // The passed check is true only while a service exists and its active state equals the
            // drawable's own playing flag; it reads the live service every time it is called.
            playPauseDrawable.update(false, new IconStateDrawable.ToggleCheck() {
                @Override
                public boolean toggle() {
                    return getPlayerService() != null &&
                            PlaybackState.isActive(getPlayerService().getState()) == playPauseDrawable.isPlaying();
                }
            });
            playButton.setContentDescription(getText(playing ? StringRes.pause : StringRes.play));

            SongPagerAdapter adapter = pagerAdapter;

            if (adapter == null) {
                // The adapter gets its own copy of the queue list, so later changes to the
                // service's list reach the pager only through the next updatePlayerState.
                adapter = pagerAdapter = new SongPagerAdapter(new ArrayList<>(service.getQueue()));
                currentIndex = index;
                if (pager != null) {
                    pager.setAdapter(adapter);
                    scrollToItem(currentIndex);
                }
            } else {
                adapter.setSongs(new ArrayList<>(service.getQueue()));
                adapter.notifyDataSetChanged();
                currentIndex = index;
                if (pager != null) {
                    scrollToItem(currentIndex);
                }
            }
        }
    }

    /**
     * Attaches a Visualizer to the given audio session with the capped capture size and asks for
     * both waveform and FFT callbacks at the maximum capture rate. Any Throwable during setup is
     * logged and yields null; callers then leave the visualizer view without data.
     */
    @Nullable
    public final Visualizer createVisualizer(int session) {
        if (Logger2.enabled) {
            Logger2.debug("New visualizer for audio session id: " + session);
        }

        Visualizer visualizer = null;

        try {
            visualizer = new Visualizer(session);
            visualizer.setCaptureSize(captureSize);
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), true, true);
            visualizer.setEnabled(true);
        } catch (Throwable ex) {
            if (Logger2.enabled) {
                Logger2.logError("Error when creating visualizer with audio session id " + session + ": ", ex);
            }
            visualizer = null;
        }
        return visualizer;
    }

    /**
     * Redraws only when the mode differs from the cached repeatMode. REPEAT_ONE uses the
     * single-loop icon with the active tint, REPEAT_ALL the loop icon with the active tint, and
     * REPEAT_NONE the loop icon with the disabled tint. The content description is updated with
     * the icon so screen readers match the picture.
     */
    public final void updateRepeatIcon(RepeatMode mode) {
        if (repeatMode != mode) {
            switch (mode) {
                case REPEAT_ONE:
                    TintTouchListener.applyTint(repeatButton, repeatOneIcon, activeTint, accentTint, true);
                    repeatButton.setContentDescription(getText(StringRes.repeat_one));
                    break;
                case REPEAT_NONE:
                    TintTouchListener.applyTint(repeatButton, repeatIcon, disabledTint, accentTint, false);
                    repeatButton.setContentDescription(getText(StringRes.repeat_off));
                    break;
                case REPEAT_ALL:
                    TintTouchListener.applyTint(repeatButton, repeatIcon, activeTint, accentTint, true);
                    repeatButton.setContentDescription(getText(StringRes.repeat_all));
                    break;
            }
            repeatMode = mode;
        }
    }

    /**
     * Same caching as updateRepeatIcon. The disabled tint marks shuffle off, and the final
     * applyTint argument follows the shuffle state.
     */
    public final void updateShuffleIcon(boolean shuffle) {
        if (shuffleOn != shuffle) {
            TintTouchListener.applyTint(shuffleButton, shuffleIcon, shuffle ? activeTint : disabledTint, accentTint, shuffle);
            shuffleButton.setContentDescription(getText(shuffle ? StringRes.shuffle_on : StringRes.shuffle_off));
            shuffleOn = shuffle;
        }
    }

    /**
     * Shows the speed chip only when isSpeedInfoEnabled allows it, using the saved "speed"
     * preference with a default of 1.0; otherwise the chip takes no layout space.
     */
    public final void updateSpeedInfo() {
        if (isSpeedInfoEnabled()) {
            speedContainer.setVisibility(View.VISIBLE);

            float speed = PreferenceManager.getDefaultSharedPreferences(this).getFloat("speed", 1.0f);

            speedText.setText(AppUtils.formatRatio(speed));
        } else {
            speedContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system screen for granting this package write access to system settings. The
     * result comes back through onActivityResult with request code 1012, where a pending ringtone
     * is applied or re-requested. Nothing happens below API 23, and a failed launch shows an
     * error.
     */
    public final void requestWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1012);
            } catch (Throwable ex) {
                AppUtils.showErrorRes(this, StringRes.operation_failed, ex, true);
            }
        }
    }

    /**
     * A looping adapter has a duplicate page at each end, so queue index i sits on page i + 1; for
     * a three-song queue, index 0 is page 1 of pages 0 to 4. The jump is not animated.
     */
    public final void scrollToItem(int position) {
        if (pagerAdapter.isLooping()) {
            pager.setCurrentItem(position + 1, false);
        } else {
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Sets the same uri as the default for every ringtone type id in the list, then reports
     * success once. From API 23 the callers first check for write-settings access.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void setRingtoneForAll(IntList ids, Uri uri) {
        for (int i = 0, size = ids.getSize(); i < size; i++) {
            RingtoneManager.setActualDefaultRingtoneUri(this, ids.get(i), uri);
        }
        Toast.makeText(this, StringRes.success, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when all of these hold: API 23 or later, the "speedInfo" preference (default
     * true), a bound service, and a service that reports a gapless player.
     */
    public final boolean isSpeedInfoEnabled() {
        if (!isApi23()) {
            return false;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("speedInfo", true)) {
            return false;
        }

        if (getPlayerService() == null) {
            return false;
        }
        return getPlayerService().isGaplessPlayer();
    }

    public final void showToast(int textRes) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, textRes, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shows the visualizer surface in place of the pager and resumes rendering. Without a service
     * no Visualizer is created here; onServiceConnected creates one later if the surface is still
     * visible and visualizer is null.
     */
    public final void startVisualizer() {
        textureView.setVisibility(View.VISIBLE);
        if (getPlayerService() != null) {
            visualizer = createVisualizer(visualizerSession = getPlayerService().getAudioSessionId());
        }
        pager.setVisibility(View.GONE);

        if (visualizerRenderer != null) {
            visualizerRenderer.resumeRendering();
        }
        Analytics.logEvent("playback", "visualizer", "success");
    }

    public final boolean isApi16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public final boolean isApi23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Does nothing unless all four lyric views exist. Closing timed lyrics saves syncLyrics=false,
     * so LyricsLoadTask stops auto-opening the panel for later songs; opening timed lyrics saves
     * true. When both kinds are empty, opening only clears the views and leaves the panel hidden.
     */
    public final void toggleLyricsPanel() {
        if (lyricsPanel != null && lyricsText != null && lyricsView != null && lyricsScroller != null) {
            if (lyricsPanel.getVisibility() == View.VISIBLE) {
                lyricsPanel.setVisibility(View.INVISIBLE);
                Animation anim = new AlphaAnimation(1.0f, 0.0f);

                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    // The views are cleared only after the 500 ms fade ends, so the text does not
                    // vanish while the panel is still fading out.
                    public void onAnimationEnd(Animation animation) {
                        lyricsText.setText("");
                        lyricsScroller.setVisibility(View.INVISIBLE);
                        lyricsView.setVisibility(View.INVISIBLE);
                        lyricsPanel.setVisibility(View.INVISIBLE);
                    }
                });
                lyricsPanel.startAnimation(anim);
                if (lyrics != null) {
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("syncLyrics", false)
                            .apply();
                }
            } else {
                doubleTapped = true;
                if (TextUtils.isEmpty(lyricsString) && lyrics == null) {
                    lyricsText.setText("");
                    lyricsScroller.setVisibility(View.INVISIBLE);
                    lyricsView.setVisibility(View.INVISIBLE);
                    lyricsPanel.setVisibility(View.INVISIBLE);
                } else {
                    // Plain text wins over timed lyrics when both are present.
                    if (!TextUtils.isEmpty(lyricsString)) {
                        try {
                            if (isHtmlLyric(lyricsString)) {
                                lyricsText.setText(Html.fromHtml(lyricsString));
                            } else {
                                // Windows line endings are replaced before lone carriage returns:
                                // "a\r\nb\rc" becomes "a\nb\nc". In the opposite order "\r\n"
                                // would turn into "\n\n" and add blank lines.
                                String s = lyricsString.replace("\r\n", "\n");

                                s = s.replace("\r", "\n");
                                lyricsText.setText(s);
                            }
                        } catch (Throwable ex) {
                            Logger2.logError(ex);
                            lyricsText.setText(lyricsString);
                        }
                        lyricsView.setVisibility(View.INVISIBLE);
                        lyricsScroller.setVisibility(View.VISIBLE);
                    } else {
                        lyricsView.setLyric(lyrics);
                        lyricsView.setVisibility(View.VISIBLE);
                        lyricsScroller.setVisibility(View.INVISIBLE);
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .putBoolean("syncLyrics", true)
                                .apply();
                    }
                    final Animation anim = new AlphaAnimation(0.0f, 1.0f);

                    anim.setDuration(500);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            lyricsPanel.setVisibility(View.VISIBLE);
                        }
                    });
                    lyricsPanel.startAnimation(anim);
                }
            }
        }
    }

    public final void updateShareIntent() {
        if (currentSong2 != null && currentSong2.path != null && shareProvider != null) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentSong2.path)));
            shareIntent.setType("audio/*");
            try {
                shareProvider.setShareIntent(shareIntent);
            } catch (Throwable ex) {
                Logger2.logError(ex);
            }
        }
    }

    /**
     * Two sources. An ACTION_VIEW intent with data is looked up in the media store; if that finds
     * nothing, a Song is built from the file's own metadata. Any other intent reads "song" and
     * "album" parcelable extras. The result is always passed to setSongInfo, which ignores null,
     * and returned so the caller can leave the screen when it is null.
     */
    @Nullable
    public final Song loadSongFromIntent(final Intent intent) {
        Song retval = null;
        Album album = null;

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                final Uri uri = intent.getData();

                retval = MediaStoreQueries.getSongByUri(this, uri);
                if (retval == null) {
                    MediaMetadataRetriever mmr = null;

                    try {
                        mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(this, uri);
                        retval = new Song();
                        retval.uri = uri;
                        // A file uri is stored by its decoded path; any other scheme by its
                        // decoded full uri string.
                        retval.path = Uri.decode("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
                        retval.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        // Title fallback chain: metadata read through the uri, then metadata
                        // re-read from a resolved file path (which also becomes song.path), then
                        // the uri's last path segment.
                        if (retval.title == null) {
                            final String path = AppUtils.getFilePath(this, uri);

                            if (!TextUtils.isEmpty(path)) {
                                mmr.release();
                                mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(path);
                                retval.path = path;
                            }
                            retval.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        }
                        if (retval.title == null) {
                            retval.title = uri.getLastPathSegment();
                        }
                        final String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        if (dur != null) {
                            // A duration that is not a number throws here, and the catch below
                            // then discards the whole song.
                            retval.duration = Long.parseLong(dur);
                        }

                        // One timestamp serves as song, album and artist id, so the synthetic
                        // album's id equals song.albumId. That equality is what lets the pager and
                        // refreshArtwork pair this album with the song.
                        final long time = System.currentTimeMillis();

                        retval.albumId = time;
                        retval.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (retval.artist == null) {
                            retval.artist = "<unknown>";
                        }
                        retval.artistId = time;
                        retval.id = time;
                        retval.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (retval.album == null) {
                            retval.album = "<unknown>";
                        }
                        album = new Album();
                        album.id = retval.albumId;
                        album.title = retval.album;
                        album.artist = retval.artist;
                        album.artistId = retval.artistId;
                    } catch (Exception ignored) {
                        retval = null;
                    } finally {
                        if (mmr != null) {
                            try {
                                mmr.release();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // A file uri is handed to the media scanner even when reading its metadata
                    // failed.
                    if ("file".equals(uri.getScheme())) {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                }
                // The intent is rewritten to carry the resolved song and lose its action and data.
                // Processing the same intent again, for example after the permission grant, then
                // takes the extras branch and does not queue the song a second time.
                pendingSong = retval;
                AppUtils.putParcelableExtra(intent, "song", retval);
                intent.setAction(null);
                intent.setData(null);
            }
        } else {
            try {
                retval = (Song) AppUtils.getParcelableExtra(intent, "song");
                if (retval == null) {
                    retval = intent.getParcelableExtra("song");
                }
                album = (Album) AppUtils.getParcelableExtra(intent, "album");
            } catch (BadParcelableException ex) {
                // On a bad parcel the referrer is described from the first source that yields
                // something: the string extra, the activity referrer uri, or the calling
                // activity's package and class. It is logged, and the user is sent to the main
                // screen.
                String ref = intent.getStringExtra("PULSAR.REFERRER_NAME");

                if (ref == null) {
                    Uri uri = ActivityCompat.getReferrer(this);

                    if (uri != null) {
                        ref = uri.toString();
                    }
                    if (ref == null) {
                        ComponentName name = getCallingActivity();

                        if (name != null) {
                            ref = name.getPackageName() + ":" + name.getClassName();
                        }
                    }
                }
                Logger2.logError(new IllegalStateException("Parcel Error with REFERRER " +
                        (ref == null ? "null" : ref), ex));

                Intent mainIntent = new Intent(this, MainActivity.class);

                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            }
        }
        setSongInfo(album, retval);
        return retval;
    }

    /**
     * Keyed on song id. A new id resets the whole screen: labels, a seek bar counted in whole
     * seconds (a duration of 215,400 ms gives a maximum of 215), pager position and lyrics, and it
     * restarts the lyric and media-info tasks. The same id only refreshes the title, album and
     * artist labels if any of them changed, without restarting tasks. currentAlbum2 is replaced in
     * both cases, even with null.
     */
    @UiThread
    public final void setSongInfo(Album album, Song song) {
        if (song == null) {
            return;
        }
        currentAlbum2 = album;
        if (currentSong2 == null || song.id != currentSong2.id) {
            currentSong2 = song;
            titleView.setText(song.title);
            artistView.setText("<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist) : song.artist);
            durationView.setText(AppUtils.formatDuration(song.duration));
            positionView.setText(AppUtils.formatDuration(0));
            seekBar.setMax((int) (song.duration / 1000));
            seekBar.setValue(0);
            seekBar.setContentDescription(getString(StringRes.seek_bar) + " 0%");
            albumView.setText(song.album);
            mediaPanel.setVisibility(isTallPortrait() ? View.GONE : View.INVISIBLE);
            if (pagerAdapter != null && pager != null) {
                // indexOf gives -1 when the song is not in the adapter's list, which also sets
                // currentIndex to -1, so onPageSelected stops driving the service until the index
                // is set again.
                final int position = pagerAdapter.getSongPosition(song);

                currentIndex = position;
                scrollToItem(position);
            }
            // Lyrics and media info of the previous song are cleared at once, because the new
            // tasks can finish much later or find nothing.
            lyricsString = null;
            lyricsScroller.setVisibility(View.INVISIBLE);
            lyricsText.setText("");
            lyricsView.setVisibility(View.INVISIBLE);
            lyricsPanel.setVisibility(View.INVISIBLE);
            updateShareIntent();
            invalidateOptionsMenu();
            // Media info is read only on API 16 or later and while the "mediaInfo" preference is
            // on (default true). The lyric task always runs; a null path makes it return nothing.
            if (isApi16() && PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("mediaInfo", true)) {
                new MediaInfoTask(currentSong2).executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
            new LyricsLoadTask(currentSong2.path).executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
        } else {
            if (!TextUtils.equals(song.title, currentSong2.title) ||
                    !TextUtils.equals(song.album, currentSong2.album) ||
                    !TextUtils.equals(song.artist, currentSong2.artist)) {
                // bind new values
                currentSong2 = song;
                titleView.setText(song.title);
                artistView.setText("<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist) : song.artist);
                albumView.setText(song.album);
            }
        }
    }

    /**
     * After each toggle the speed chip and the menu are refreshed. If the visualizer is showing
     * but the service no longer reports a gapless player, the visualizer view is torn down and the
     * pager comes back.
     */
    @Override
    @UiThread
    public void onToggle(boolean state) {
        super.onToggle(state);
        updateSpeedInfo();
        invalidateOptionsMenu();
        if (textureView != null && textureView.getVisibility() == View.VISIBLE &&
                getPlayerService() != null && !getPlayerService().isGaplessPlayer()) {
            textureView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            if (visualizerRenderer != null) {
                visualizerRenderer.pauseRendering();
            }

            if (visualizer != null) {
                visualizer.release();
            }
        }
    }

    /**
     * Outside landscape the toolbar is pushed below the status bar by a top margin. Dark themes
     * also get a drawable toolbar background.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupViews(final Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);

        if (toolbar != null && !isLandscape()) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(toolbar.getLayoutParams());

            params.setMargins(0, ThemeUtils.getStatusBarHeight(getResources()), 0, 0);
            toolbar.setLayoutParams(params);
        }
        if (toolbar != null && isDarkTheme()) {
            toolbar.setBackgroundResource(DrawableRes.toolbar_bg);
        }
    }

    /**
     * Handles progress events. The position is always stored, even -1. The seek bar and labels are
     * left alone while the user drags or while the position is unknown. The spoken percentage is
     * rounded: 90,000 ms against a maximum of 180 s gives 50%. It is skipped when the position is
     * past the maximum, so it never goes above 100%.
     */
    @Override
    public void onItemAdded(ProgressEvent newEvent) {
        super.onItemAdded(newEvent);
        final boolean active = PlaybackState.isActive(newEvent.state);

        position = newEvent.position;
        if (!seekBar.isTouching() && newEvent.position != -1) {
            positionView.setText(AppUtils.formatDuration(newEvent.position));
            seekBar.setValue((int) (newEvent.position / 1000));
            final long maxMs = seekBar.getMax() * 1000;

            if (maxMs >= newEvent.position) {
                seekBar.setContentDescription(getString(StringRes.seek_bar) + " " + (int) (((float) newEvent.position) / maxMs * 100 + 0.5f) + "%");
            }
        }
        // On a play-state change the icon is updated and the visualizer follows. Resuming restarts
        // rendering at once. Pausing stops it only if playback is still paused five seconds later
        // and the activity is not finishing, and any earlier pending pause is cancelled first.
        if (active != playing) {
            playing = active;
            playPauseDrawable.update(true, new IconStateDrawable.ToggleCheck() {
                @Override
                public boolean toggle() {
                    return getPlayerService() != null &&
                            PlaybackState.isActive(getPlayerService().getState()) == playPauseDrawable.isPlaying();
                }
            });
            playButton.setContentDescription(getText(playing ? StringRes.pause : StringRes.play));
            if (visualizerRenderer != null && visualizer != null &&
                    textureView.getVisibility() == View.VISIBLE) {
                lyricsHandler.removeCallbacksAndMessages(null);
                if (playing) {
                    visualizerRenderer.resumeRendering();
                } else {
                    lyricsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!playing && !isFinishing()) {
                                visualizerRenderer.pauseRendering();
                            }
                        }
                    }, 5 * 1000);
                }
            }
        }
        if (lyricsView != null && lyricsView.getVisibility() == View.VISIBLE) {
            lyricsView.updateProgress(position);
        }
        // Shuffle and repeat are resynced on every progress event; the caching in the update
        // methods means only real changes touch the views.
        final MusicController service = getPlayerService();

        if (service != null) {
            updateShuffleIcon(service.isShuffleEnabled());
            updateRepeatIcon(service.getRepeatMode());
            if (textureView.getVisibility() == View.VISIBLE && active) {
                final int session = service.getAudioSessionId();

                // Session 0 is ignored. When a visible, playing visualizer finds the service on a
                // different session, the old Visualizer is disabled and released, and a new one is
                // attached to the new session.
                if (session != 0 && session != visualizerSession) {
                    if (visualizerRenderer != null) {
                        visualizerRenderer.pauseRendering();
                    }
                    if (visualizer != null) {
                        visualizer.setEnabled(false);
                        visualizer.release();
                    }
                    visualizer = createVisualizer(visualizerSession = session);
                    if (visualizerRenderer != null) {
                        visualizerRenderer.resumeRendering();
                    }
                }
            }
        }
    }

    /**
     * Builds the entire screen. The vertical layout is used only in tall portrait. It wires the
     * pager's looping and track switching, the visualizer surface, the transport buttons, the
     * lyrics gestures and the speed chip. Finally it requests storage permission and, if that is
     * already granted, loads and shows the song from the launch intent.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupContent(final Bundle savedInstanceState) {
        if (isLandscape() || !isTallPortrait()) {
            setContentView(LayoutIds.player);
        } else {
            setContentView(LayoutIds.player_vert);
        }
        setTitle("");
        frameView = findViewById(ViewIds.frame);
        if (isDarkTheme()) {
            frameView.setBackgroundColor(ThemeUtils2.getBackgroundColor(this));
        }
        adjustPortraitSize(frameView);

        final View view = findViewById(ViewIds.land_spacing);

        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ThemeUtils.getStatusBarHeight(getResources())));
        }
        placeholderDrawable = AppUtils.getTintedDrawable(this, DrawableRes.ve_album,
                AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        albumArt = findViewById(ViewIds.image);
        pager = findViewById(ViewIds.pager);
        // Keeps two pages on each side of the current one alive, so short swipes show
        // already-loaded artwork.
        pager.setOffscreenPageLimit(2);
        // Makes the looping pager seamless. Landing on page 0 (a copy of the last song) or on the
        // last page (a copy of the first song) only records pendingPosition. When scrolling
        // settles, the pager jumps without animation to the real page, and that jump fires
        // onPageSelected again. Example with three songs (five pages): swiping from page 1 to page
        // 0 jumps to page 3, which is queue index 2.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private int pendingPosition = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pendingPosition == 0) {
                        pager.setCurrentItem(pagerAdapter.getCount() - 2, false);
                    } else if (pendingPosition == pagerAdapter.getCount() - 1) {
                        pager.setCurrentItem(1, false);
                    }
                    pendingPosition = -1;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (!serviceBound) {
                    return;
                }
                if (pagerAdapter.isLooping()) {
                    // handle jump effect for looping pager on first and last page
                    if (position == 0) {
                        pendingPosition = position;
                        return;
                    } else if (position == pagerAdapter.getCount() - 1) {
                        pendingPosition = position;
                        return;
                    }
                    position--;
                    pendingPosition = -1;
                }
                // Swipes are debounced. Only a real change of a known index counts, earlier
                // pending switches are dropped, and after 500 ms the service keeps its queue and
                // shuffle flag, moves to the new index and seeks to 0. Playback resumes only if it
                // was playing, so browsing while paused stays paused.
                final int pos = position;

                if (currentIndex != -1 && currentIndex != pos) {
                    currentIndex = pos;
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final MusicController service = getPlayerService();

                            if (service != null) {
                                final boolean playing = PlaybackState.isActive(service.getState());

                                service.setQueue(service.getQueue(), pos, service.isShuffleEnabled());
                                service.seekTo(0);
                                if (playing) {
                                    service.playCurrent();
                                    AppRater.showRatingPromptIfDue(PlayerActivity.this);
                                }
                            }
                        }
                    }, 500);
                }
            }
        });
        textureView = findViewById(ViewIds.texture);
        // Takes the largest capture size the device supports, capped at 512. The renderer is sized
        // for half of that because both capture callbacks pass on only the first half of each
        // buffer.
        captureSize = Visualizer.getCaptureSizeRange()[1];
        if (captureSize > 512) {
            captureSize = 512;
        }

        visualizerRenderer = new ShaderRenderer(captureSize / 2);
        textureView.setSurfaceTextureListener(visualizerRenderer);
        // Every layout change passes the new view size to the renderer; no surface is given with
        // it.
        textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                visualizerRenderer.onSurfaceTextureSizeChanged(null, v.getWidth(),
                        v.getHeight());
            }
        });
        textureView.setVisibility(View.GONE);
        titleView = findViewById(ViewIds.text1);
        titleView.setSelected(true);
        artistView = findViewById(ViewIds.text2);
        albumView = findViewById(ViewIds.text3);
        trackView = findViewById(ViewIds.text4);
        positionView = findViewById(ViewIds.text5);
        durationView = findViewById(ViewIds.text6);
        sampleRateView = findViewById(ViewIds.text7);
        formatView = findViewById(ViewIds.text8);
        bitrateView = findViewById(ViewIds.text9);
        mediaPanel = findViewById(ViewIds.mediaPanel);
        // With media info turned off, tall portrait removes the panel from the layout instead of
        // keeping empty space for it.
        if (isTallPortrait() && mediaPanel != null &&
                !PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("mediaInfo", true)) {
            mediaPanel.setVisibility(View.GONE);
        }
        shuffleButton = findViewById(ViewIds.button1);
        final ImageView previousButton = findViewById(ViewIds.button2);
        playButton = findViewById(ViewIds.button3);
        final ImageView nextButton = findViewById(ViewIds.button4);
        repeatButton = findViewById(ViewIds.button5);

        fab = findViewById(ViewIds.fab);
        fab.setContentDescription(getText(StringRes.playing_queue));

        seekBar = findViewById(ViewIds.slider);
        if (isDarkTheme()) {
            ThemeTints.tintFloatingActionButton(fab);
        }
        // The FAB appears after the first pre-draw, 300 ms later on API 21 and above, which
        // matches the shared transition length; the listener removes itself so this happens once.
        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fab.getViewTreeObserver().removeOnPreDrawListener(this);

                Runnable runnable = new Runnable() {
                    public void run() {
                        fab.show();
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fab.postDelayed(runnable, 300);
                } else {
                    runnable.run();
                }
                return true;
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(PlayerActivity.this, QueueActivity.class);

                startActivity(intent);
            }
        });

        // onUpperBound seeks the service to the value in whole seconds times 1000. onLowerBound
        // only updates the position label and spoken percentage, both in seconds: a value of 45
        // against a maximum of 180 gives 25%.
        seekBar.setOnValueChangedListener(new IntBoundsListener() {
            @Override
            public void onUpperBound(int value) {
                final MusicController service = getPlayerService();

                if (service != null) {
                    service.seekTo(value * 1000);
                }
            }

            @Override
            public void onLowerBound(int value) {
                positionView.setText(AppUtils.formatDuration(value * 1000));
                final long maxMs = seekBar.getMax();

                if (maxMs >= value) {
                    seekBar.setContentDescription(getString(StringRes.seek_bar) + " " + (int) (((float) value) / maxMs * 100 + 0.5f) + "%");
                }
            }
        });
        // Dark themes take the accent colour from ThemeUtils2, other themes from the colorAccent
        // attribute.
        if (isDarkTheme()) {
            accentTint = ThemeUtils2.getAccentColor(this);
        } else {
            accentTint = AppUtils.getThemeAttrValue(this, AttrRes.colorAccent);
        }
        activeTint = AppUtils.getThemeAttrValue(this, AttrRes.buttonNormalTint);
        disabledTint = AppUtils.getThemeAttrValue(this, AttrRes.buttonDisabledTint);
        playPauseDrawable = new IconStateDrawable(activeTint, accentTint);

        shuffleIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_shuffle, getTheme());
        repeatIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_loop, getTheme());
        repeatOneIcon = VectorDrawableCompat.create(getResources(), DrawableRes.ve_loop_one, getTheme());

        VectorDrawableCompat prevDrawable = VectorDrawableCompat.create(getResources(), DrawableRes.ve_back, getTheme());
        VectorDrawableCompat nextDrawable = VectorDrawableCompat.create(getResources(), DrawableRes.ve_next, getTheme());

        // The initial icons assume shuffle on and repeat all, and the caches are set to match, so
        // the first service sync redraws only what actually differs.
        TintTouchListener.applyTint(shuffleButton, shuffleIcon, activeTint, accentTint, true);
        shuffleButton.setContentDescription(getText(StringRes.shuffle_on));
        shuffleOn = true;

        // Holding previous steps the cached position backwards by a growing amount and clamps it
        // at 0. Example: at 12,000 ms with repeat counts of 5 or less, each step is 5000 ms,
        // giving 7000, then 2000, then 0. Nothing happens before the first progress event
        // (position -1) or without a song.
        TintTouchListener.applyTintWithListener(previousButton, prevDrawable, activeTint, accentTint, true, new HoldRepeatListener(400, 600) {
                    @Override
                    public void onRepeat(int repeat) {
                        final MusicController service = getPlayerService();

                        if (service != null && position >= 0 && currentSong2 != null) {
                            int step = getSeekStep(repeat);

                            position -= step;
                            if (position < 0) {
                                position = 0;
                            }
                            service.seekTo((int) position);
                        }
                    }
                }
        );
        previousButton.setContentDescription(getString(StringRes.previous));
        playButton.setImageDrawable(playPauseDrawable);
        playButton.setContentDescription(getText(StringRes.play));

        // Holding next steps forward by the same growing amounts and clamps at the song's
        // duration.
        TintTouchListener.applyTintWithListener(nextButton, nextDrawable, activeTint, accentTint, true, new HoldRepeatListener(400, 600) {
                    @Override
                    public void onRepeat(int repeat) {
                        final MusicController service = getPlayerService();

                        if (service != null && position >= 0 && currentSong2 != null) {
                            int step = getSeekStep(repeat);

                            position += step;
                            if (position > currentSong2.duration) {
                                position = (int) currentSong2.duration;
                            }
                            service.seekTo((int) position);
                        }
                    }
                }
        );
        nextButton.setContentDescription(getString(StringRes.next));

        TintTouchListener.applyTint(repeatButton, repeatIcon, activeTint, accentTint, true);
        repeatButton.setContentDescription(getText(StringRes.repeat_all));
        repeatMode = RepeatMode.REPEAT_ALL;
        // Turning shuffle off restores the saved order through the stored id sequence, or sorts by
        // title when that fails, and keeps the current song selected. Turning it on saves the
        // present order's ids, shuffles the rest and puts the current song first. Example:
        // [A,B,C,D] playing C may become [C,D,A,B] at index 0. updatePlayerState then rebuilds the
        // pager from the new queue.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final MusicController service = getPlayerService();

                if (service != null) {
                    final boolean shuffleOn = service.isShuffleEnabled();
                    final List<Song> playlist = new ArrayList<>(service.getQueue());
                    final int current = service.getQueueIndex();
                    Song song = null;

                    if (current >= 0 && current < playlist.size()) {
                        song = playlist.get(current);
                    }
                    if (shuffleOn) {
                        final List<Song> result = PlaybackQueueHelper.reorderByIds(playlist,
                                service.getSequence());

                        if (result != null) {
                            service.setQueue(result, result.indexOf(song), false);
                        } else {
                            AppUtils.sortSafely(playlist, Comparators.getSongTitleComparator());
                            service.setQueue(playlist, playlist.indexOf(song), false);
                        }
                        updateShuffleIcon(false);
                        showToast(StringRes.shuffle_off);
                    } else {
                        service.setSequence(PlaybackQueueHelper.toIds(playlist));
                        if (song != null) {
                            playlist.remove(song);
                        }
                        Collections.shuffle(playlist, new Random());
                        if (song != null) {
                            playlist.add(0, song);
                        }
                        service.setQueue(playlist, 0, true);
                        updateShuffleIcon(true);
                        showToast(StringRes.shuffle_on);
                    }
                    updatePlayerState();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final MusicController service = getPlayerService();

                if (service != null) {
                    service.previous();
                    AppRater.showRatingPromptIfDue(PlayerActivity.this);
                }
            }
        });
        // Play toggles on the service's live state rather than on the cached playing flag; any
        // error is shown to the user instead of crashing.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final MusicController service = getPlayerService();

                    if (service != null) {
                        if (PlaybackState.isActive(service.getState())) {
                            service.pausePlayback();
                        } else {
                            service.playCurrent();
                            AppRater.showRatingPromptIfDue(PlayerActivity.this);
                        }
                    }
                } catch (Throwable ex) {
                    AppUtils.showErrorRes(PlayerActivity.this, StringRes.operation_failed, ex, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final MusicController service = getPlayerService();

                if (service != null) {
                    service.next();
                    AppRater.showRatingPromptIfDue(PlayerActivity.this);
                }
            }
        });
        // Repeat advances to the service mode's next() value, stores it in the service and redraws
        // the icon, then shows that mode's label as a toast.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final MusicController service = getPlayerService();

                if (service != null) {
                    final RepeatMode repeatMode = service.getRepeatMode().next();

                    service.setRepeatMode(repeatMode);
                    updateRepeatIcon(repeatMode);
                    showToast(repeatMode.getLabelRes());
                }
            }
        });

        fab.setImageDrawable(VectorDrawableCompat.create(getResources(), DrawableRes.ve_queue, getTheme()));

        // lyrics
        lyricsString = null;
        lyricsPanel = findViewById(ViewIds.lyricsPanel);
        lyricsPanel.setVisibility(View.INVISIBLE);
        // Outside landscape the lyrics panel gets top padding equal to the status bar height, so
        // its text starts below the status bar.
        if (!isLandscape()) {
            lyricsPanel.setPadding(lyricsPanel.getPaddingLeft(), ThemeUtils.getStatusBarHeight(getResources()),
                    lyricsPanel.getPaddingRight(), lyricsPanel.getPaddingBottom());
        }
        lyricsText = findViewById(ViewIds.lyrics);
        lyricsScroller = findViewById(ViewIds.lyricsScroller);
        lyricsView = findViewById(ViewIds.lyricsView);

        // A double tap on the artwork or on the lyrics toggles the lyrics panel.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                toggleLyricsPanel();
                return true;
            }
        });
        // On the pager, touches reach the pager's own handling unless the gesture detector
        // consumes them.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetector != null && gestureDetector.onTouchEvent(event);
            }
        });
        // Over the lyrics, every touch goes to both the gesture detector and the pager and is
        // always consumed, so double taps still toggle and swipes still change tracks even while
        // the lyrics cover the artwork.
        final View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                if (pager != null) {
                    pager.onTouchEvent(event);
                }
                return true;
            }
        };

        lyricsView.setOnTouchListener(listener);
        lyricsText.setOnTouchListener(listener);
        speedContainer = findViewById(ViewIds.speed_container);

        // The speed chip gets a 1 dp outline in the secondary text colour with slightly rounded
        // corners.
        final GradientDrawable gradientDrawable = new GradientDrawable();

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(AppUtils.dipToPixelsInt(getResources(), 1), ThemeUtils.getThemeColor(this, AttrRes.textSecondary));
        gradientDrawable.setCornerRadius(AppUtils.dipToPixels(getResources(), 1));
        speedContainer.setBackgroundDrawable(gradientDrawable);
        speedText = findViewById(ViewIds.speed);
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Saves the chosen speed and pitch as preferences and refreshes the chip. If the
                // service then reports a playback error it is shown, otherwise the new speed is
                // logged as an analytics event.
                new PlaybackSpeedDialog(PlayerActivity.this) {
                    @Override
                    public void onSpeedPitchChanged(final float speed, final float pitch) {
                        PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this)
                                .edit()
                                .putFloat("speed", speed)
                                .putFloat("pitch", pitch)
                                .apply();
                        updateSpeedInfo();
                        if (getPlayerService() != null) {
                            final Throwable er = getPlayerService().getPlaybackError();

                            if (er != null) {
                                AppUtils.showErrorRes(PlayerActivity.this,
                                        StringRes.operation_failed, er, false);
                                updateSpeedInfo();
                            } else {
                                Analytics.logEvent("playback", "change speed", Float.toString(speed));
                            }
                        }
                    }
                }.show();
            }
        });
        updateSpeedInfo();
        // When storage access is already granted the song loads now; otherwise
        // onRequestPermissionsResult with request 1011 loads it after the user answers.
        awaitingPermission = AppUtils.requestStoragePermissions(this, 1011);
        if (!awaitingPermission) {
            // start loading song
            final Song song = loadSongFromIntent(getIntent());

            // Without a resolvable song there is nothing to show, so the screen exits to the main
            // screen.
            if (song == null) {
                exitToMainScreen();
            } else {
                startSharedTransition(song);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch intent goes through the same resolution, so an ACTION_VIEW song is queued
        // as pendingSong and the labels switch.
        loadSongFromIntent(intent);
    }

    @Override
    public void refreshOnResume() {
        super.refreshOnResume();
        // Rendering resumes only when the activity is not about to be recreated.
        if (visualizerRenderer != null && !needsRecreate()) {
            visualizerRenderer.resumeRendering();
        }
    }

    @Override
    @StyleRes
    public int getThemeResId() {
        // Only landscape follows the light or dark choice; portrait always uses AppTheme.
        if (isLandscape()) {
            return ThemeUtils.isLightTheme(this) ? StyleIds.AppTheme_Light : StyleIds.AppTheme;
        } else {
            return StyleIds.AppTheme;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1012 is the write-settings screen. If access was granted, the pending ringtone
        // is applied and cleared. If not, a snackbar offers to open the screen again;
        // pendingRingtone survives only when the user taps that action, and any other dismissal or
        // a snackbar failure drops it.
        if (requestCode == 1012) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingRingtone != null) {
                if (Settings.System.canWrite(this)) {
                    try {
                        setRingtoneForAll(pendingRingtone.first, pendingRingtone.second);
                    } catch (Throwable ex) {
                        AppUtils.showErrorRes(this, StringRes.operation_failed, ex, true);
                    }
                    pendingRingtone = null;
                } else {
                    try {
                        Snackbar bar = Snackbar.make(playButton, StringRes.permission_required, Snackbar.LENGTH_LONG);

                        bar.setAction(StringRes.edit, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                requestWriteSettingsPermission();
                            }
                        });
                        bar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                if (event != DISMISS_EVENT_ACTION) {
                                    pendingRingtone = null;
                                }
                            }
                        });
                        bar.show();
                    } catch (Throwable ex) {
                        Logger2.logError(ex);
                        pendingRingtone = null;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When nothing sits below in the task, back opens the main screen instead of closing the
        // app. Otherwise finishOrReturn can play the return transition.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            finishOrReturn();
        }
    }

    /**
     * Rebuilt on every invalidateOptionsMenu, which happens on each song change and each favourite
     * toggle. The favourite title and icon come from a database lookup for the current path. In
     * landscape each icon is mutated before tinting, so the tint does not leak to other users of
     * the same drawable.
     */
    @Override
    @SuppressLint("PrivateResource")
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final boolean isFavorite = currentSong2 != null && FavoritesDb.isFavorite(getDatabaseHelper(), currentSong2.path);
        MenuItem favorite = menu.add(Menu.NONE, ViewIds.menu_favorite, Menu.NONE,
                isFavorite ? StringRes.remove_from_favorites : StringRes.add_to_favorites);

        favorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setTooltipText(favorite, getText(isFavorite ? StringRes.remove_from_favorites : StringRes.add_to_favorites));
        final int resId = isFavorite ? DrawableRes.ic_favorite_24dp : DrawableRes.ic_favorite_border_24dp;

        if (!isLandscape()) {
            favorite.setIcon(resId);
        } else {
            final int shareColor = AppUtils.getThemeAttrValue(this, AttrRes.textSecondary);
            final Drawable shareDrawable = ContextCompat.getDrawable(this, resId).mutate();

            shareDrawable.setColorFilter(shareColor, PorterDuff.Mode.SRC_ATOP);
            favorite.setIcon(shareDrawable);
        }

        final MenuItem share = menu.add(Menu.NONE, ViewIds.menu_share, Menu.NONE, StringRes.share);

        MenuItemCompat.setTooltipText(share, getText(StringRes.share));

        // Share is shown on the action bar only at densities other than low, medium and high, for
        // example xhdpi; the three listed densities put it in the overflow menu.
        final int dpi = getResources().getDisplayMetrics().densityDpi;

        switch (dpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                break;
            default:
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }
        // The provider supplies no action view of its own; updateShareIntent gives it the intent
        // to share.
        shareProvider = new ShareActionProvider(this) {
            @Override
            public View onCreateActionView() {
                return null;
            }
        };

        if (!isLandscape()) {
            share.setIcon(DrawableRes.abc_ic_menu_share_mtrl_alpha);
        } else {
            final int shareColor = AppUtils.getThemeAttrValue(this, AttrRes.textSecondary);
            final Drawable shareDrawable = ContextCompat.getDrawable(this, DrawableRes.abc_ic_menu_share_mtrl_alpha).mutate();

            shareDrawable.setColorFilter(shareColor, PorterDuff.Mode.SRC_ATOP);
            share.setIcon(shareDrawable);
        }
        MenuItemCompat.setActionProvider(share, shareProvider);

        MenuItem visualizer = menu.add(Menu.NONE, ViewIds.menu_visualizer, Menu.NONE, StringRes.visualizer);

        visualizer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setTooltipText(visualizer, getText(StringRes.visualizer));
        if (!isLandscape()) {
            visualizer.setIcon(DrawableRes.ic_visualizer_24dp);
        } else {
            final int shareColor = AppUtils.getThemeAttrValue(this, AttrRes.textSecondary);
            final Drawable shareDrawable = ContextCompat.getDrawable(this, DrawableRes.ic_visualizer_24dp).mutate();

            shareDrawable.setColorFilter(shareColor, PorterDuff.Mode.SRC_ATOP);
            visualizer.setIcon(shareDrawable);
        }
        // The visualizer item is shown only while a bound service reports a gapless player, the
        // same condition onToggle uses to tear the visualizer down.
        visualizer.setVisible(getPlayerService() != null && getPlayerService().isGaplessPlayer());

        MenuItem lyrics = menu.add(Menu.NONE, ViewIds.menu_lyrics, Menu.NONE, StringRes.lyrics);

        lyrics.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setTooltipText(lyrics, getText(StringRes.lyrics));
        if (!isLandscape()) {
            lyrics.setIcon(DrawableRes.ic_lyrics_24dp);
        } else {
            final int shareColor = AppUtils.getThemeAttrValue(this, AttrRes.textSecondary);
            final Drawable shareDrawable = ContextCompat.getDrawable(this, DrawableRes.ic_lyrics_24dp).mutate();

            shareDrawable.setColorFilter(shareColor, PorterDuff.Mode.SRC_ATOP);
            lyrics.setIcon(shareDrawable);
        }

        MenuItem artist = menu.add(Menu.NONE, ViewIds.menu_artist, Menu.NONE, StringRes.artist_uppercase);

        artist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItemCompat.setTooltipText(artist, getText(StringRes.artist_uppercase));
        MenuItem album = menu.add(Menu.NONE, ViewIds.menu_album, Menu.NONE, StringRes.album_uppercase);

        album.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(album, getText(StringRes.album_uppercase));
        MenuItem smartPlaylist = menu.add(Menu.NONE, ViewIds.menu_favorites, Menu.NONE, StringRes.favorites);

        smartPlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(smartPlaylist, getText(StringRes.favorites));

        MenuItem add2Playlist = menu.add(Menu.NONE, ViewIds.add2playlist, Menu.NONE, StringRes.add_to_playlist);

        add2Playlist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(add2Playlist, getText(StringRes.add_to_playlist));

        MenuItem tag = menu.add(Menu.NONE, ViewIds.menu_edit_tag, Menu.NONE, StringRes.edit_tags);

        tag.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(tag, getText(StringRes.edit_tags));

        MenuItem eq = menu.add(Menu.NONE, ViewIds.menu_eq, Menu.NONE, StringRes.equalizer);

        eq.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(eq, getText(StringRes.equalizer));

        MenuItem setAs = menu.add(Menu.NONE, ViewIds.menu_set_as, Menu.NONE, StringRes.set_as);

        setAs.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(setAs, getText(StringRes.set_as));
        MenuItem timer = menu.add(Menu.NONE, ViewIds.menu_timer, Menu.NONE, StringRes.sleep_timer);

        timer.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(timer, getText(StringRes.sleep_timer));

        if (isApi16()) {
            final MenuItem mediaInfo = menu.add(Menu.NONE, ViewIds.menu_media_info, Menu.NONE, StringRes.media_info);

            mediaInfo.setCheckable(true);
            mediaInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setTooltipText(mediaInfo, getText(StringRes.media_info));
            // Flips and saves the "mediaInfo" preference. Turning it on reloads the current song's
            // info; turning it off hides the panel (GONE in tall portrait, INVISIBLE otherwise).
            mediaInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final boolean info = !item.isChecked();

                    item.setChecked(info);
                    PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this)
                            .edit()
                            .putBoolean("mediaInfo", info)
                            .apply();
                    if (info) {
                        if (currentSong2 != null) {
                            new MediaInfoTask(currentSong2)
                                    .executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
                        }
                    } else {
                        if (mediaPanel != null) {
                            if (isTallPortrait()) {
                                mediaPanel.setVisibility(View.GONE);
                            } else {
                                mediaPanel.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    return true;
                }
            });
        }
        if (isApi23()) {
            final MenuItem speed = menu.add(Menu.NONE, ViewIds.menu_speed, Menu.NONE, StringRes.speed);

            speed.setCheckable(true);
            speed.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setTooltipText(speed, getText(StringRes.speed));
            // Flips and saves the "speedInfo" preference. Turning it off also resets speed and
            // pitch to 1.0 when either differs, then logs any playback error. The chip is
            // refreshed either way.
            speed.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final boolean info = !item.isChecked();

                    item.setChecked(info);

                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);

                    sp.edit()
                            .putBoolean("speedInfo", info)
                            .apply();

                    if (!info && (sp.getFloat("speed", 1.0f) != 1.0f ||
                            sp.getFloat("pitch", 1.0f) != 1.0f)) {
                        sp.edit()
                                .putFloat("speed", 1.0f)
                                .putFloat("pitch", 1.0f)
                                .apply();

                        if (getPlayerService() != null) {
                            final Throwable th = getPlayerService().getPlaybackError();

                            if (th != null) {
                                Logger2.logError(th);
                            }
                        }
                    }
                    updateSpeedInfo();
                    return true;
                }
            });
        }

        final MenuItem delete = menu.add(Menu.NONE, ViewIds.delete, Menu.NONE, StringRes.delete);

        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(delete, getText(StringRes.delete));
        return true;
    }

    @Override
    public void onDestroy() {
        // The Visualizer is released before the base class tears down the activity.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        // Only the first half of each FFT buffer is passed to the renderer; with a 512-byte
        // capture that is 256 bytes, matching the renderer's size.
        visualizerRenderer.setProcessor(new FftProcessor(fft, 0, fft.length / 2));
    }

    @Override
    @UiThread
    @SuppressLint("DefaultLocale")
    public void onItemRemoved(PlaybackEvent event) {
        // Handles song-change events: the event's song and album are shown, and the track label
        // turns the zero-based queue position into one-based, so position 2 of 10 reads "3/10".
        super.onItemRemoved(event);
        setSongInfo(event.album, event.song);
        trackView.setText(String.format("%d/%d", event.queuePosition + 1, event.queueSize));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == ViewIds.menu_set_as) {
            if (currentSong2 != null) {
                // Below API 23 the ringtone is set at once. From API 23 it needs write-settings
                // access; without it the settings screen is opened and the choice is kept in
                // pendingRingtone until onActivityResult.
                new SetAsDialog(this, currentSong2, new SetAsDialog.Callback() {
                    @Override
                    public void onRingtoneSelected(IntList toSet, Uri uri) {
                        pendingRingtone = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            setRingtoneForAll(toSet, uri);
                        } else {
                            if (Settings.System.canWrite(PlayerActivity.this)) {
                                setRingtoneForAll(toSet, uri);
                            } else {
                                requestWriteSettingsPermission();
                                pendingRingtone = new Pair<>(toSet, uri);
                            }
                        }
                    }
                }).show();
            }
            return true;
        } else if (id == ViewIds.menu_favorite) {
            // Toggles the favourite entry for the current path, then rebuilds the menu so the
            // heart icon and title follow.
            if (currentSong2 != null) {
                if (FavoritesDb.isFavorite(getDatabaseHelper(), currentSong2.path)) {
                    FavoritesDb.removeFavorite(getDatabaseHelper(), currentSong2.path);
                    showToast(StringRes.removed_from_favorites);
                } else {
                    FavoritesDb.addFavorite(getDatabaseHelper(), currentSong2.path);
                    showToast(StringRes.added_to_favorites);
                }
                invalidateOptionsMenu();
            }
            return true;
        } else if (id == ViewIds.menu_edit_tag) {
            if (currentSong2 != null) {
                final Intent intent = new Intent(this, TagSongActivity.class);

                AppUtils.putParcelableExtra(intent, "song", currentSong2);
                startActivity(intent);
            }
            return true;
        } else if (id == ViewIds.menu_album) {
            if (currentSong2 != null) {
                new AlbumFetchTask(this, currentSong2, new AlbumCallback() {
                    @Override
                    public void onAlbumLoaded(Album album, Song song) {
                        if (album != null) {
                            Intent intent = new Intent(PlayerActivity.this, AlbumActivity.class);

                            AppUtils.putParcelableExtra(intent, "album", album);
                            startActivity(intent);
                        }
                    }
                }, 9)
                        .executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
            return true;
        } else if (id == ViewIds.menu_artist) {
            if (currentSong2 != null) {
                new ArtistPickerTask(this, currentSong2.artistId, 9) {
                    @Override
                    public void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(PlayerActivity.this, ArtistActivity.class);

                            AppUtils.putParcelableExtra(intent, "artist", artist);
                            PlayerActivity.this.startActivity(intent);
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
            return true;
        } else if (id == ViewIds.menu_lyrics) {
            toggleLyricsPanel();
            return true;
        } else if (id == ViewIds.add2playlist) {
            if (currentSong2 != null) {
                final List<Song> songList = new ArrayList<>(1);

                songList.add(currentSong2);
                new PlaylistPickerDialog2(this, songList, currentSong2.title).show();
            }
            return true;
        } else if (id == ViewIds.delete) {
            if (currentSong2 != null) {
                final List<Song> songList = new ArrayList<>(1);

                songList.add(currentSong2);
                new DeleteConfirmDialog(this, songList,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The song shown in the confirm dialog is the one removed
                                // from MediaStore.
                                final Song target = songList.get(0);

                                new DeleteTask(PlayerActivity.this, ((DeleteConfirmDialog) dialog).getSongs()) {
                                    @Override
                                    public void deleteInBackground(ContentResolver cr) {
                                        if (cr != null) {
                                            MediaStoreQueries.deleteSong(cr, target);
                                        }
                                    }

                                    @Override
                                    public void onPreExecute() {
                                        // Runs before the background delete. When other songs are
                                        // queued, playback first moves to the next one and then
                                        // the deleted songs leave the queue; when it was the only
                                        // song, the screen is left as well.
                                        final MusicController service = getPlayerService();

                                        if (service != null) {
                                            if (service.getQueue().size() > 1) {
                                                service.next();
                                                service.removeSongs(songs);
                                            } else {
                                                service.removeSongs(songs);
                                                exitToMainScreen();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDeleteFinished(Void result) {
                                        // do nothing here
                                    }
                                }.executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
                            }
                        }).show();
            }
            return true;
        } else if (id == ViewIds.menu_timer) {
            new SleepTimerDialog(this).show();
            return true;
        } else if (id == ViewIds.menu_visualizer) {
            // Any existing Visualizer is released first. The toggle then hides the visualizer and
            // pauses rendering, or shows it when RECORD_AUDIO is granted, or asks for that
            // permission with request 1014.
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
            if (textureView.getVisibility() == View.VISIBLE) {
                textureView.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                if (visualizerRenderer != null) {
                    visualizerRenderer.pauseRendering();
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                startVisualizer();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1014);
            }
            return true;
        } else if (id == ViewIds.menu_favorites) {
            new SmartPlaylistTask(this, getDatabaseHelper()).executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            return true;
        } else if (id == ViewIds.menu_eq) {
            // CLEAR_TOP with REORDER_TO_FRONT brings an existing equalizer screen forward instead
            // of stacking another.
            final Intent intent = new Intent(this, EQActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rendering stops while the activity is not in the foreground; refreshOnResume starts it
        // again.
        if (visualizerRenderer != null) {
            visualizerRenderer.pauseRendering();
        }
    }

    /**
     * Brings the menu in line with current state each time it opens: set-as needs a song, lyrics
     * need loaded lyrics of either kind, and the check marks follow their saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateShareIntent();

        MenuItem setAs = menu.findItem(ViewIds.menu_set_as);

        if (setAs != null) {
            setAs.setEnabled(currentSong2 != null);
        }

        MenuItem lyrics = menu.findItem(ViewIds.menu_lyrics);

        if (lyrics != null) {
            lyrics.setVisible(!TextUtils.isEmpty(lyricsString) || this.lyrics != null);
        }

        MenuItem mediaInfo = menu.findItem(ViewIds.menu_media_info);

        if (mediaInfo != null) {
            mediaInfo.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("mediaInfo", true));
        }

        MenuItem speed = menu.findItem(ViewIds.menu_speed);

        if (speed != null) {
            speed.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("speedInfo", true));
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request 1011 is storage access. When granted, the song is loaded; a missing song simply
        // finishes this screen. Because onServiceConnected skipped its sync while awaiting, an
        // already bound service is synced here, and otherwise binding starts now. On denial
        // nothing is loaded.
        if (requestCode == 1011) {
            boolean allGranted = AppUtils.handlePermissionResult(this, grantResults);

            awaitingPermission = false;
            if (allGranted) {
                // start loading song
                final Song song = loadSongFromIntent(getIntent());

                if (song == null) {
                    finish();
                } else {
                    startSharedTransition(song);
                    if (getPlayerService() != null) {
                        updatePlayerState();
                    } else {
                        bindMusicService();
                    }
                }
            }
        } else if (requestCode == 1014) {
            // Request 1014 is microphone access for the visualizer; without it a toast explains
            // that the permission is needed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVisualizer();
            } else {
                Toast.makeText(this, StringRes.permission_required, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The queue is synced only when no storage request is pending. A visible visualizer surface
     * without a Visualizer gets one for the current session, which covers startVisualizer running
     * before the service connected.
     */
    @Override
    @UiThread
    @CallSuper
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        if (!awaitingPermission) {
            updatePlayerState();
        }
        serviceBound = true;
        updateSpeedInfo();
        if (getPlayerService() != null && textureView.getVisibility() == View.VISIBLE &&
                visualizer == null) {
            visualizer = createVisualizer(visualizerSession = getPlayerService().getAudioSessionId());
        }
        invalidateOptionsMenu();
    }

    @Override
    @UiThread
    @CallSuper
    public void onServiceDisconnected(ComponentName componentName) {
        super.onServiceDisconnected(componentName);
        // Clearing this stops pager swipes from driving a service that is gone.
        serviceBound = false;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Only the first half of each waveform buffer goes to the renderer.
        visualizerRenderer.setDataSource(new ByteSource(waveform, 0, waveform.length / 2));
    }

    /**
     * Redraws artwork on the pager pages that exist now. Only ImageView children tagged with a
     * Song are touched. With artwork turned off they show the placeholder; otherwise the current
     * album is passed along only when its id matches the song's albumId.
     */
    @Override
    public void refreshArtwork() {
        super.refreshArtwork();
        if (pager != null) {
            for (int i = 0, size = pager.getChildCount(); i < size; i++) {
                final View view = pager.getChildAt(i);

                if (view instanceof ImageView) {
                    if (view.getTag() instanceof Song) {
                        final ImageView imageView = (ImageView) view;

                        if (isShowArtwork()) {
                            final Song song = (Song) view.getTag();

                            imageLoader.displaySongWithDrawable(song, currentAlbum2 != null &&
                                    currentAlbum2.id == song.albumId ? currentAlbum2 : null,
                                    null, imageView, placeholderDrawable, false);
                        } else {
                            imageView.setImageDrawable(placeholderDrawable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Step grows with the hold repeat count: up to 5 repeats gives 5 s, 6–10 gives 10 s, 11–20
     * gives 20 s, and anything more gives 30 s.
     */
    public final int getSeekStep(int value) {
        if (value <= 5) {
            return 5000;
        }
        if (value <= 10) {
            return 10000;
        }
        if (value <= 20) {
            return 20000;
        }
        return 30000;
    }

    @Override
    public boolean useDeferredRecreate() {
        return true;
    }

    /**
     * Shows one artwork page per queued song. With more than one song it loops by adding a copy of
     * the last song before the first and a copy of the first after the last: songs [A,B,C] become
     * pages [C,A,B,C,A]. One song gives one page and an empty list gives none.
     */
    public class SongPagerAdapter extends PagerAdapter {
        public List<Song> songs;

        public SongPagerAdapter(List<Song> songs) {
            this.songs = songs;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object any) {
            container.removeView((View) any);
        }

        @Override
        public int getCount() {
            return isLooping() ? songs.size() + 2 : songs.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object any) {
            return view == any;
        }

        /**
         * Each page is a new full-size, centre-cropped ImageView. Only the current song has its
         * artwork decoded here, song artwork first and then a matching album bitmap, so its page
         * matches the transition image at once. That result, or the placeholder for other songs,
         * is then handed to the image loader with the view.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final ImageView view = new ImageView(PlayerActivity.this);

            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final Song song;

            if (isLooping()) {
                final int size = songs.size();

                // Page 0 and page size + 1 are the looping copies; every other page p shows song p
                // - 1.
                if (position == 0) {
                    song = songs.get(size - 1);
                } else if (position == size + 1) {
                    song = songs.get(0);
                } else {
                    song = songs.get(position - 1);
                }
            } else {
                song = songs.get(position);
            }
            container.addView(view);

            Drawable drawable = placeholderDrawable;

            if (currentSong2 != null && currentSong2.id == song.id) {
                Bitmap bitmap = imageLoader.loadSongArtwork(song);

                if (bitmap == null) {
                    if (currentAlbum2 != null && currentAlbum2.id == song.albumId) {
                        bitmap = imageLoader.loadAlbumBitmap(currentAlbum2, false);
                    }
                }
                if (bitmap != null) {
                    drawable = new BitmapDrawable(getResources(), bitmap);
                    view.setImageBitmap(bitmap);
                } else {
                    view.setImageDrawable(drawable);
                }
            }

            imageLoader.displaySongWithDrawable(song, (currentAlbum2 != null && currentAlbum2.id == song.albumId) ?
                    currentAlbum2 : null, null, view, drawable, false);
            return view;
        }

        public boolean isLooping() {
            return songs.size() > 1 ? true : false;
        }

        /**
         * Returns -1 when the song is absent, which callers pass straight into scrollToItem and
         * currentIndex.
         */
        public int getSongPosition(Song song) {
            return songs.indexOf(song);
        }

        /**
         * Only replaces the list; the caller must call notifyDataSetChanged, as updatePlayerState
         * does.
         */
        public void setSongs(List<Song> songs) {
            this.songs = songs;
        }
    }

    /**
     * Finds lyrics for one path in order of preference: a separate LRC file, then embedded lyrics
     * that parse as timed entries, then the embedded text as plain lyrics. The result is a
     * TimedEntryList, a String, or null when nothing is found or the path is null.
     */
    public class LyricsLoadTask extends BackgroundTask<Void, Void, Object> {
        public final String songPath;

        public LyricsLoadTask(String pathSong) {
            super(Process.THREAD_PRIORITY_BACKGROUND);
            songPath = pathSong;
        }

        @Override
        public Object runInBackground(Void... any) {
            if (songPath == null) {
                return null;
            }
            final TimedEntryList list = LyricsUtils.loadLrcFile(songPath);

            if (list != null && list.hasEntries()) {
                Analytics.logEvent("lyrics", "file lyrics", currentSong2 != null && currentSong2.title != null ? currentSong2.title : "null");
                return list;
            }
            final String s = LyricsUtils.readEmbeddedLyrics(songPath);
            final TimedEntryList sl = LyricsUtils.parseLyrics(s);

            if (sl != null && sl.hasEntries()) {
                Analytics.logEvent("lyrics", "tag sync lyrics", currentSong2 != null && currentSong2.title != null ? currentSong2.title : "null");
                return sl;
            }

            if (!TextUtils.isEmpty(s)) {
                Analytics.logEvent("lyrics", "tag unsync lyrics", currentSong2 != null && currentSong2.title != null ? currentSong2.title : "null");
                return s;
            }
            return null;
        }

        /**
         * Results for a song that is no longer current are dropped by comparing paths. Missing
         * tag, value and label fields of timed lyrics are filled from the song's title, album and
         * artist. With syncLyrics on, the panel opens by itself, 500 ms later when a shared
         * transition ran and the user never opened the panel, so it does not cover the animating
         * artwork.
         */
        @Override
        public void onPostExecute(Object result) {
            if (currentSong2 != null && currentSong2.path != null &&
                    currentSong2.path.equals(songPath)) {
                lyrics = null;
                lyricsString = null;
                if (result instanceof TimedEntryList) {
                    lyrics = (TimedEntryList) result;
                    if (TextUtils.isEmpty(lyrics.tag)) {
                        lyrics.tag = currentSong2.title;
                    }
                    if (TextUtils.isEmpty(lyrics.value)) {
                        lyrics.value = currentSong2.album;
                    }
                    if (TextUtils.isEmpty(lyrics.label)) {
                        lyrics.label = currentSong2.artist;
                    }
                    if (PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).
                            getBoolean("syncLyrics", true)) {
                        if (!doubleTapped &&
                                sharedTransition) {
                            frameView.postDelayed(new Runnable() {
                                public void run() {
                                    toggleLyricsPanel();
                                }
                            }, 500);
                        } else {
                            toggleLyricsPanel();
                        }
                    }
                } else if (result instanceof String) {
                    lyricsString = (String) result;
                }
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Static and holding the context weakly, so it does not keep the activity reachable while it
     * runs. If the context is gone or no favourites playlist comes back, nothing is launched.
     */
    public static class SmartPlaylistTask extends BackgroundTask<Void, Void, SmartPlaylist> {
        public WeakReference<Context> contextRef;
        public SQLiteOpenHelper database;

        public SmartPlaylistTask(Context context, SQLiteOpenHelper openHelper) {
            super(9);

            contextRef = new WeakReference<Context>(context);
            database = openHelper;
        }

        @Override
        public SmartPlaylist runInBackground(Void... any) {
            return SmartPlaylistDao.getFavoritesPlaylist(contextRef.get(), database);
        }

        @Override
        public void onPostExecute(SmartPlaylist playlist) {
            final Context context = contextRef.get();

            if (context != null && playlist != null) {
                final Intent intent = new Intent(context, SmartPlaylistActivity.class);

                AppUtils.putParcelableExtra(intent, "playlist", playlist);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Reads sample rate, a bitrate or bit-depth label and a codec name into a three-slot array;
     * each slot stays null when it cannot be determined. Returns null below API 16, for an empty
     * path, or on any extraction failure.
     */
    public class MediaInfoTask extends BackgroundTask<Void, Void, String[]> {
        public final Song song;

        public MediaInfoTask(Song song) {
            super(Process.THREAD_PRIORITY_BACKGROUND);
            this.song = song;
        }

        @Override
        public String[] runInBackground(final Void... empty) {
            if (song == null || TextUtils.isEmpty(song.path)) {
                return null;
            }
            final String path = song.path;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MediaExtractor mediaExtractor = null;
                final String[] result = new String[3];

                FileInputStream inputStream = null;

                try {
                    mediaExtractor = new MediaExtractor();
                    try {
                        // A uri is opened when the song has one, otherwise the path. If that
                        // throws for a non-content path, a new extractor retries through a file
                        // descriptor; content paths rethrow and end in the outer catch.
                        if (song.uri != null) {
                            mediaExtractor.setDataSource(PlayerActivity.this, song.uri, null);
                        } else {
                            mediaExtractor.setDataSource(path);
                        }
                    } catch (IOException ex) {
                        if (path.startsWith("content:/")) {
                            throw ex;
                        }
                        // try a bit different approach
                        try {
                            mediaExtractor.release();
                        } catch (Throwable ignored) {
                            Logger2.logError(ignored);
                        }
                        mediaExtractor = new MediaExtractor();
                        inputStream = new FileInputStream(new File(path));
                        mediaExtractor.setDataSource(inputStream.getFD());
                    }
                    // Only the first track's format is read.
                    final MediaFormat format = mediaExtractor.getTrackFormat(0);
                    String b = null;
                    boolean isVBR = false;

                    // A separate tag-library read supplies a bitrate string and a variable-bitrate
                    // flag. Its failures are only logged, leaving the bitrate string null and the
                    // flag false.
                    try {
                        final File file = new File(path);

                        if (file.exists()) {
                            final AudioHeader info = AudioFileIO.read(file).getAudioHeader();

                            if (info != null) {
                                final String bps = info.getBitRate();

                                isVBR = info.isVariableBitRate();
                                if (!TextUtils.isEmpty(bps) && !TextUtils.equals("null", bps) &&
                                        !TextUtils.equals("0", bps)) {
                                    b = bps + "kbps";
                                }
                            }
                        }
                    } catch (Throwable er) {
                        Logger2.warn("Extract bit rate error for " + path + ": " + er.getMessage());
                    }
                    // result: sample rate, bit rate or bits per sample, codec
                    int bps = -1, sr = -1, bpp = -1;

                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        bps = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sr = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (format.containsKey("bits-per-sample")) {
                        bpp = format.getInteger("bits-per-sample");
                    }
                    String codec = format.getString(MediaFormat.KEY_MIME);

                    // 44100 Hz becomes "44.1kHz", written with the default locale's decimal
                    // separator.
                    if (sr > 0) {
                        result[0] = String.format(Locale.getDefault(), "%.1f", (sr / 1000f)) + "kHz";
                    }
                    // Variable-bitrate files prefer bits per sample over the tag bitrate.
                    // Otherwise the container bitrate comes first, so 320000 becomes "320kbps",
                    // then bits per sample, then the tag bitrate.
                    if (isVBR) {
                        if (bpp > 0) {
                            result[1] = bpp + "-bit";
                        } else {
                            result[1] = b;
                        }
                    } else {
                        if (bps > 0) {
                            result[1] = String.format(Locale.getDefault(), "%.0f", (bps / 1000f)) + "kbps";
                        } else if (bpp > 0) {
                            result[1] = bpp + "-bit";
                        } else {
                            result[1] = b;
                        }
                    }
                    // The MIME type is reduced to a short label: keep what follows the last "/",
                    // map two known names, drop an "x-" prefix, cut at the first "-", then
                    // upper-case. "audio/mp4a-latm" gives "AAC", "audio/mpeg" for a .mp3 file
                    // gives "MP3", and "audio/g711-alaw" becomes "g711", then "PCM".
                    if (!TextUtils.isEmpty(codec)) {
                        int index = codec.lastIndexOf("/");

                        if (index >= 0) {
                            codec = codec.substring(index + 1);
                        }
                        if ("mp4a-latm".equals(codec)) {
                            codec = "aac";
                        }
                        if ("x-ms-wma".equals(codec)) {
                            codec = "wma";
                        }
                        if (codec.startsWith("x-")) {
                            codec = codec.substring(2);
                        }
                        index = codec.indexOf("-");
                        if (index >= 0) {
                            codec = codec.substring(0, index);
                        }
                        if ("mpeg".equals(codec) && path.toLowerCase().endsWith(".mp3")) {
                            codec = "mp3";
                        } else if ("g711".equals(codec)) {
                            codec = "pcm";
                        }
                        result[2] = codec.toUpperCase(Locale.ENGLISH);
                    }
                } catch (Throwable er) {
                    if (er instanceof FileNotFoundException) {
                        Logger2.warn("Extract media format error for " + path + ": file not found.");
                    } else {
                        Logger2.warn("Extract media format error for " + path + ": " + er.getMessage());
                    }
                    return null;
                } finally {
                    // The extractor and any fallback stream are released on every path, including
                    // failures.
                    if (mediaExtractor != null) {
                        try {
                            mediaExtractor.release();
                        } catch (Throwable ex) {
                            Logger2.logError(ex);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable ignored) {
                            // do nothing
                        }
                    }
                }
                return result;
            }
            return null;
        }

        /**
         * Applied only if media info is still enabled and the finished song is still current. Only
         * non-empty slots overwrite the labels that onPreExecute cleared, and the panel then fades
         * in over 300 ms.
         */
        @Override
        public void onPostExecute(final String[] info) {
            if (currentSong2 == null || currentSong2.path == null || song == null || song.path == null) {
                return;
            }
            if (!PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this)
                    .getBoolean("mediaInfo", true)) {
                return;
            }
            if (currentSong2.path.equals(song.path) && info != null && info.length == 3) {
                if (sampleRateView != null && !TextUtils.isEmpty(info[0])) {
                    sampleRateView.setText(info[0]);
                }
                if (bitrateView != null && !TextUtils.isEmpty(info[1])) {
                    bitrateView.setText(info[1]);
                }
                if (formatView != null && !TextUtils.isEmpty(info[2])) {
                    formatView.setText(info[2]);
                }
                if (mediaPanel != null) {
                    final Animation anim = new AlphaAnimation(0.0f, 1.0f);

                    anim.setDuration(300);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            if (mediaPanel != null) {
                                mediaPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    mediaPanel.startAnimation(anim);
                }
            }
        }

        /**
         * Runs before extraction starts, so the previous song's values never show next to the new
         * song.
         */
        @Override
        public void onPreExecute() {
            if (sampleRateView != null) {
                sampleRateView.setText("");
            }
            if (bitrateView != null) {
                bitrateView.setText("");
            }
            if (formatView != null) {
                formatView.setText("");
            }
            if (mediaPanel != null) {
                mediaPanel.setVisibility(View.INVISIBLE);
            }
        }
    }
}
