/*
 * Edits the tags and image of every song by one artist, as the tagging screen built on the shared
 * image-tag base. setupContent reads the artist from the launching intent and wires the fields;
 * setupViews then fills year, genre and album artist from the songs in the background and records
 * those values as a baseline. Only after that baseline is taken are text listeners attached, so
 * textEdited reflects user changes alone. The save task writes the changed tags, finds which
 * artist the system now files the songs under, stores or removes that artist's image, and returns
 * the artist to the caller.
 */
package dall.studio.Dall.Player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import unnamed.Analytics;
import unnamed.ArtistInfoStore;
import unnamed.AttrRes;
import unnamed.ContextTask;
import unnamed.DrawableRes;
import unnamed.GenreIds;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.MusicController;
import unnamed.AppUtils;
import unnamed.StorageUtils;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public class TagArtistActivity extends TagMultiSongsActivity implements TextWatcher {
    /**
     * Main-thread handler used to delay filling the fields after tags are collected.
     */
    public final Handler handler2 = new Handler();
    /**
     * Set from the intent extra in setupContent; every other method relies on it being non-null.
     */
    public Artist artist;
    public EditText artistField;
    public EditText yearField;
    public AutoCompleteTextView genreField;
    public EditText albumArtistField;
    /**
     * Field values captured once the collected tags are shown; each is passed with the current
     * value to pickCommonValue when saving.
     */
    public String initialArtist;
    public String initialYear;
    public String initialGenre;
    public String initialAlbumArtist;
    /**
     * Set by afterTextChanged, which can only fire after setupViews attaches the listeners, so it
     * excludes the automatic filling of fields.
     */
    public boolean textEdited;

    @Override
    public boolean hasCustomImage() {
        // Controls whether the image chooser offers a remove option.
        return artist != null && !TextUtils.isEmpty(artist.imagePath);
    }

    @Override
    public Bitmap loadImage() throws IOException {
        return imageLoader.fetchArtistBitmap(artist);
    }

    @Override
    public String getImageTitle() {
        // Wraps the name in double quotes for the web search query, so an artist named Foo gives
        // "Foo" with the quotes.
        return MessageFormat.format("\"{0}\"", artist.name);
    }

    @Override
    public void updateSaveButton() {
        // An empty or all-blank artist name always hides the save button, whatever else changed.
        CharSequence text = artistField.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            hideFab();
        } else if (textEdited || imageRemoved || selectedBitmap != null) {
            showFab();
        } else {
            hideFab();
        }
    }

    @Override
    public void removeImage() {
        // Only marks the removal and shows the tinted default icon; the stored image is deleted
        // later by the save task.
        imageRemoved = true;
        int color = AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary);
        Drawable defImage = AppUtils.getTintedDrawable(this, DrawableRes.ve_artist, color);
        imageView.setImageDrawable(defImage);
        updateSaveButton();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        textEdited = true;
        updateSaveButton();
    }

    @Override
    public void pickImageSource() {
        // Runs the save on ThreadPools.EXECUTOR; doInBackground returns either a Throwable or the
        // Artist to hand back, and onResult branches on which it got.
        new ContextTask<Void, Object>(this) {
            @Override
            public void onFinished() {
                super.onFinished();
                // Wakes one thread waiting on the shared scanLock monitor when the task ends.
                synchronized (scanLock) {
                    scanLock.notify();
                }
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof Throwable) {
                    AppUtils.showErrorRes(TagArtistActivity.this, StringRes.operation_failed, (Throwable) result, false);
                    Analytics.logEvent("tag", "edit artist tag", "failure");
                } else {
                    Intent intent = new Intent();
                    // Falls back to the original artist when the result is not an Artist, such as
                    // a null result.
                    AppUtils.putParcelableExtra(
                            intent, "artist", result instanceof Artist ? (Artist) result : artist);
                    setResult(Activity.RESULT_OK, intent);
                    MusicController mc = getPlayerService();
                    if (mc != null) {
                        mc.refreshSongs();
                    }
                    Analytics.logEvent("tag", "edit artist tag", "success");
                    finish();
                }
            }

            @Override
            public Object doInBackground(Void... voids) {
                // Starts as the original artist and may be replaced by the artist the system
                // reports after tags are written.
                Artist ar = artist;
                Throwable error = null;
                // Tags are rewritten only when a field was edited; an image-only change skips
                // straight to the image step.
                if (textEdited) {
                    try {
                        final String artistName = artistField.getText().toString();
                        final String year = yearField.getText().toString();
                        final String genre = genreField.getText().toString();
                        final String albumArtist = albumArtistField.getText().toString();
                        // With no songs found for the artist nothing is written and ar stays the
                        // original artist.
                        List<String> songPaths = MediaStoreQueries.getSongPathsForArtist(getContentResolver(), artist);
                        if (songPaths.size() > 0) {
                            writeTags(
                                    songPaths,
                                    null,
                                    pickCommonValue(initialArtist, artistName),
                                    pickCommonValue(initialYear, year),
                                    pickCommonValue(initialGenre, genre),
                                    pickCommonValue(initialAlbumArtist, albumArtist),
                                    null,
                                    this);
                            // Looks up the first written song again because a changed artist name
                            // can move the songs under a different artist id.
                            final String firstSong = songPaths.get(0);
                            // Get the new artist info from the system.
                            Song song = MediaStoreQueries.getSongByPath(getContentResolver(), firstSong);
                            if (song != null) {
                                Artist realArtist = MediaStoreQueries.getArtistById(TagArtistActivity.this, song.artistId);
                                if (realArtist != null) {
                                    if (realArtist.id != ar.id && !TextUtils.isEmpty(ar.imagePath) && TextUtils.isEmpty(realArtist.imagePath)) {
                                        // If the id of the real artist is different from the original artist's, and the image
                                        // path is set for the original artist, we will copy the image for the real artist.
                                        realArtist.imagePath = ar.imagePath;
                                        ArtistInfoStore.save(getApplicationContext(), realArtist);
                                    }
                                    ar = realArtist;
                                }
                            }
                        }
                    } catch (Throwable ee) {
                        // A tag failure returns at once, so the image is neither stored nor
                        // removed.
                        return ee;
                    }
                }

                if (selectedBitmap != null) {
                    try {
                        // Store the thumbnail.
                        String thumbPath = Environment.getExternalStorageDirectory() + "/albumthumbs/" + System.currentTimeMillis();
                        // On SDK 29 and above a .nomedia marker is created in the folder and the
                        // file gets a .png extension.
                        if (Build.VERSION.SDK_INT >= 29) {
                            File nomedia = new File(Environment.getExternalStorageDirectory() + "/albumthumbs/.nomedia");
                            StorageUtils.ensureFileExists(nomedia);
                            thumbPath = thumbPath + ".png";
                        }
                        final File out = new File(thumbPath);
                        if (StorageUtils.ensureFileExists(out)) {
                            saveThumbnail(selectedBitmap, out);
                            // The new path is stored on ar, which is the re-queried artist when
                            // tags were rewritten.
                            ar.imagePath = thumbPath;
                            ArtistInfoStore.save(getApplicationContext(), ar);
                        } else {
                            throw new IOException("Can not create thumbnail file on device.");
                        }
                    } catch (Throwable ee) {
                        Logger2.logError(ee);
                        if (ee instanceof OutOfMemoryError) {
                            System.gc();
                        }
                        // An image failure is kept rather than returned, so onResult reports it
                        // even though tags may already be written.
                        error = ee;
                    }
                } else if (imageRemoved && !TextUtils.isEmpty(ar.imagePath)) {
                    // The image file is deleted only when the store reports removed entries; the
                    // path on ar is cleared either way.
                    int count = ArtistInfoStore.remove(getApplicationContext(), ar);
                    if (count > 0) {
                        try {
                            new File(ar.imagePath).delete();
                        } catch (Throwable ignored) {
                        }
                    }
                    ar.imagePath = null;
                }

                return error != null ? error : ar;
            }

            @Override
            public void onCancelled(Object result) {
                super.onCancelled(result);
                // Songs are refreshed on cancel as well as on success.
                MusicController mc = getPlayerService();
                if (mc != null) {
                    mc.refreshSongs();
                }
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);
        // setupContent finishes the activity when no artist was passed; this guard stops the rest
        // from running in that case.
        if (artist == null) {
            return;
        }
        if (toolbar != null) {
            toolbar.setSubtitle(artist.name);
        }
        // Collect tag information from music files.
        new ContextTask<Void, Map<String, String>>(this) {
            @Override
            public Map<String, String> doInBackground(Void... voids) {
                // Collects tags in the background from every song of the artist; a null map leaves
                // the fields as set by setupContent.
                List<String> songPaths = MediaStoreQueries.getSongPathsForArtist(getContentResolver(), artist);
                return collectCommonTags(songPaths);
            }

            @Override
            public void onResult(final Map<String, String> tags) {
                // Fills the fields 200 ms later on the main thread; the order matters because
                // setText before the listeners are attached does not set textEdited.
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tags != null) {
                            if (tags.containsKey("YEAR")) {
                                yearField.setText(tags.get("YEAR"));
                            }
                            if (tags.containsKey("GENRE")) {
                                genreField.setText(tags.get("GENRE"));
                            }
                            if (tags.containsKey("ALBUM_ARTIST")) {
                                albumArtistField.setText(tags.get("ALBUM_ARTIST"));
                            }
                        }
                        artistField.addTextChangedListener(TagArtistActivity.this);
                        yearField.addTextChangedListener(TagArtistActivity.this);
                        genreField.addTextChangedListener(TagArtistActivity.this);
                        albumArtistField.addTextChangedListener(TagArtistActivity.this);
                        // These snapshots include the filled-in tags, so an unchanged field
                        // compares equal to its baseline at save time.
                        initialArtist = artistField.getText().toString();
                        initialYear = yearField.getText().toString();
                        initialGenre = genreField.getText().toString();
                        initialAlbumArtist = albumArtistField.getText().toString();
                        // If the shown name differs from the stored one, as when "<unknown>" was
                        // shown as empty, the button is shown without any edit.
                        if (artist != null && !initialArtist.equals(artist.name)) {
                            showFab();
                        }
                    }
                }, 200);
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        // The artist must come from the intent extra "artist"; without it the screen closes
        // immediately.
        artist = (Artist) AppUtils.getParcelableExtra(getIntent(), "artist");
        //noinspection ConstantConditions
        if (artist == null) {
            finish();
            return;
        }
        int color = AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary);
        final Drawable defImage = AppUtils.getTintedDrawable(this, DrawableRes.ve_artist, color);
        // The album panel is hidden because an artist edit has no album fields.
        findViewById(ViewIds.album_panel).setVisibility(View.GONE);
        artistField = findViewById(ViewIds.artist);
        yearField = findViewById(ViewIds.year);
        genreField = findViewById(ViewIds.genre);
        albumArtistField = findViewById(ViewIds.album_artist);

        // Suggests the known genre names in the genre field.
        ArrayAdapter adapter = new ArrayAdapter(this, LayoutIds.suggest_item, GenreIds.getGenreNames());
        genreField.setAdapter(adapter);
        // Opening the dropdown on focus and on touch lets the list show without typing; isLaidOut
        // avoids showing it before layout, and any error is logged instead of thrown.
        genreField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    if (ViewCompat.isLaidOut(genreField) && hasFocus &&
                            !genreField.isPopupShowing()) {
                        genreField.showDropDown();
                    }
                } catch (Throwable ignored) {
                    Logger2.logError(ignored);
                }
            }
        });
        genreField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    if (ViewCompat.isLaidOut(genreField) && !genreField.isPopupShowing() &&
                            genreField.isFocused()) {
                        genreField.showDropDown();
                    }
                } catch (Throwable ignored) {
                    Logger2.logError(ignored);
                }
                // Returning false lets the touch reach the field so normal editing still works.
                return false;
            }
        });

        // A custom popup background is applied only on light themes and only when the attribute
        // resolves to a resource.
        if (!isDarkTheme()) {
            int backgroundRes = AppUtils.getThemeAttrResourceId(this, AttrRes.popupBackground);
            if (backgroundRes != 0) {
                genreField.setDropDownBackgroundResource(backgroundRes);
            }
        }

        // The placeholder name "<unknown>" is shown as an empty field.
        String artistName = "<unknown>".equals(artist.name) ? "" : artist.name;
        artistField.setText(artistName);

        Bitmap bitmap = imageLoader.loadArtistBitmap(artist, true);
        // Uses the loaded artist bitmap when there is one, otherwise the tinted default icon.
        Drawable d = bitmap == null ? defImage : new BitmapDrawable(getResources(), bitmap);
        imageLoader.displayArtistWithDrawable(artist, null, imageView, d, false, false, true);
    }
}
