/*
 * Edits the tags of every song in one album and can replace or remove the album's cover art.
 * setupContent reads the album from the intent and fills the artist and title fields, and
 * setupViews then loads the shared tags of the album's songs in the background. Text listeners are
 * attached only after those values are in place, and the starting values are recorded at the same
 * moment. Saving runs pickImageSource's background task, which writes the tags and then updates
 * the media store artwork row, the thumbnail file and the image caches. It returns the resulting
 * album to the caller.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.MusicController;
import unnamed.ViewIds;
import unnamed.ContextTask;
import unnamed.LayoutIds;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.GenreIds;
import unnamed.StorageUtils;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.AttrRes;

/**
 * Acts as its own TextWatcher for all five inputs, so any edit in any field goes through
 * afterTextChanged.
 */
public class TagAlbumActivity extends TagMultiSongsActivity implements TextWatcher {
    private EditText artistInput, albumInput;
    private EditText yearInput;
    private AutoCompleteTextView genreInput;
    private EditText albumArtistInput;
    /**
     * The five initial values are captured in setupViews only after the background tag load has
     * filled the fields. Saving compares each of them with the current text through
     * pickCommonValue.
     */
    private String initialArtist;
    private String initialAlbum;
    private String initialYear;
    private String initialGenre;
    private String initialAlbumArtist;

    /**
     * Created in a field initializer, so it posts to the thread that builds the activity; the
     * tag-load result uses it to update the fields after a delay.
     */
    private Handler handler = new Handler();

    private Album album;
    /**
     * Set by the first edit in any field and never cleared in this class, so typing a change and
     * then reverting it still counts as changed.
     */
    private boolean changed;

    @Override
    public boolean hasCustomImage() {
        // A custom image exists only when the album carries a non-empty art path; a null album
        // also yields false.
        return album != null && !TextUtils.isEmpty(album.artPath);
    }

    @Override
    public Bitmap loadImage() throws IOException {
        return imageLoader.fetchAlbumBitmap(album);
    }

    @Override
    public String getImageTitle() {
        // Artist "A" and title "T" give "A" and "T", each in double quotes and joined by a space.
        // An empty artist or "<unknown>" gives only the quoted title.
        String name;
        if (TextUtils.isEmpty(album.artist) || "<unknown>".equals(album.artist))
            name = MessageFormat.format("\"{0}\"", album.title);
        else
            name = MessageFormat.format("\"{0}\" \"{1}\"", album.artist, album.title);
        return name;
    }

    @Override
    public void updateSaveButton() {
        // An empty or blank album title always hides the save button, even when the image has
        // changed, so an album can't be saved without a name.
        if (TextUtils.isEmpty(albumInput.getText().toString().trim())) {
            hideFab();
        } else {
            // Any of a text edit, a pending removal or a newly picked bitmap is enough to offer
            // saving.
            if (changed || imageRemoved || selectedBitmap != null) {
                showFab();
            } else {
                hideFab();
            }
        }
    }

    @Override
    public void removeImage() {
        // Only marks the removal and shows the tinted placeholder; the artwork row and the file
        // are left alone until the save task runs.
        imageRemoved = true;

        Drawable d = AppUtils.getTintedDrawable(this, DrawableRes.ve_album, AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        imageView.setImageDrawable(d);

        updateSaveButton();
    }

    @Override
    public void pickImageSource() {
        // Runs the whole save off the UI thread. The background method returns either the
        // Throwable that stopped it or the Album the artwork now belongs to, and onResult branches
        // on which one it got.
        new ContextTask<Void, Object>(this, true) {
            @Override
            public void onCancel() {
                super.onCancel();
                // wake up the tag writer that may be waiting on the lock
                synchronized (scanLock) {
                    scanLock.notify();
                }
            }

            @Override
            public Object doInBackground(Void... params) {
                // Starts as the album that was opened, and is replaced by the album that the first
                // song lands in after its tags are rewritten.
                Album target = album;
                // Tags are written only when something changed. With neither a text edit nor an
                // image change, this block is skipped.
                if (changed || selectedBitmap != null || imageRemoved) {
                    try {
                        ImageHolder albumArtTask = null;
                        if (selectedBitmap != null) {
                            // A picked bitmap is passed on as new artwork, a removal as an
                            // ImageHolder holding null, and with no image change albumArtTask
                            // stays null.
                            albumArtTask = new ImageHolder(selectedBitmap);
                        } else if (imageRemoved) {
                            albumArtTask = new ImageHolder(null);
                        }

                        String al = albumInput.getText().toString();
                        String ar = artistInput.getText().toString();
                        String year = yearInput.getText().toString();
                        String genre = genreInput.getText().toString();
                        String albumArtist = albumArtistInput.getText().toString();

                        List<String> songs = MediaStoreQueries.getSongPathsForAlbum(getContentResolver(), album);
                        // An album with no song paths writes nothing and keeps target as the
                        // opened album.
                        if (songs.size() > 0) {
                            writeTags(
                                    songs, pickCommonValue(initialAlbum, al), pickCommonValue(initialArtist, ar),
                                    pickCommonValue(initialYear, year), pickCommonValue(initialGenre, genre),
                                    pickCommonValue(initialAlbumArtist, albumArtist),
                                    albumArtTask, this);

                            // The first song is re-queried after the write because new tags can
                            // move the songs under a different album id in the media store.
                            String songPath = songs.get(0);
                            Song song = MediaStoreQueries.getSongByPath(getContentResolver(), songPath);
                            if (song != null) {
                                Album albumArtAlbum = MediaStoreQueries.getAlbumOfSong(TagAlbumActivity.this, song);
                                if (albumArtAlbum != null) {
                                    target = albumArtAlbum;
                                    // When the songs moved to another album id, and the old album
                                    // had art while the new one has none, the old art path is
                                    // copied to the new id's albumart row. The old row is deleted
                                    // first so the insert doesn't clash with a leftover entry.
                                    if (target.id != album.id) {
                                        if (!TextUtils.isEmpty(album.artPath) && TextUtils.isEmpty(target.artPath)) {
                                            Uri sArtworkUri = Uri
                                                    .parse("content://media/external/audio/albumart");
                                            try {
                                                getContentResolver().delete(
                                                        ContentUris.withAppendedId(sArtworkUri, target.id), null,
                                                        null);
                                                ContentValues values = new ContentValues();
                                                values.put("album_id", target.id);
                                                values.put("_data", album.artPath);
                                                getContentResolver().insert(sArtworkUri, values);
                                            } catch (Throwable e) {
                                                // Failures of the albumart provider are logged only
                                                // up to Android Q. On later versions they pass
                                                // silently, and the save goes on.
                                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                                                    Logger2
                                                            .logError(e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while reading the inputs, querying or writing tags ends the
                        // task here, and the image steps below are skipped.
                        return e;
                    }
                }
                if (selectedBitmap != null) {
                    String oldArt = null;
                    try {
                        // The thumbnail file is named by the current time in milliseconds, so each
                        // save makes a new file instead of overwriting the art in use.
                        String path = Environment.getExternalStorageDirectory() + "/albumthumbs/"
                                + System.currentTimeMillis();
                        // From Android Q the file gets a .png extension, and a .nomedia marker is
                        // ensured in the same folder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            File noMedia = new File(Environment
                                    .getExternalStorageDirectory() + "/albumthumbs/.nomedia"); //to hide cover images from the media scanner
                            StorageUtils.ensureFileExists(noMedia);
                            path += ".png";
                        }
                        File albumart = new File(path);
                        if (!StorageUtils.ensureFileExists(albumart))
                            throw new IOException("Can not create thumbnail file on device.");
                        saveThumbnail(selectedBitmap, albumart);
                        final Uri sArtworkUri = Uri
                                .parse("content://media/external/audio/albumart");
                        // The previous path is kept so its file can be deleted once the new row
                        // points at the new thumbnail.
                        oldArt = target.artPath;
                        path = albumart.getPath();
                        try {
                            getContentResolver().delete(
                                    ContentUris.withAppendedId(sArtworkUri, target.id), null,
                                    null);
                            ContentValues values = new ContentValues();
                            values.put("album_id", target.id);
                            values.put("_data", path);
                            getContentResolver().insert(sArtworkUri, values);
                        } catch (Throwable e) {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                                Logger2
                                        .logError(e);
                        }
                        // Set even when the provider update failed, so the returned album always
                        // reports the new file.
                        target.artPath = path;
                        // Only files inside the app's albumthumbs folder are deleted, so art
                        // stored elsewhere is never removed; delete failures are ignored.
                        if (!TextUtils.isEmpty(oldArt) && oldArt.startsWith(Environment
                                .getExternalStorageDirectory() + "/albumthumbs/")) {
                            try {
                                new File(oldArt).delete();
                            } catch (Throwable e1) {
                            }
                        }
                    } catch (Throwable e) {
                        Logger2.logError(e);
                        // Saving a large bitmap can run out of memory, so a collection is
                        // requested before the error is returned to onResult.
                        if (e instanceof OutOfMemoryError)
                            System.gc();
                        return e;
                    }
                } else if (imageRemoved && !TextUtils.isEmpty(target.artPath)) {
                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    try {
                    // The thumbnail file is deleted only if the provider actually removed a row
                    // and the file lies in albumthumbs.
                    if (getContentResolver().delete(
                            ContentUris.withAppendedId(sArtworkUri, target.id), null,
                            null) > 0) {
                        if (target.artPath.startsWith(Environment
                                .getExternalStorageDirectory() + "/albumthumbs/")) {
                            try {
                                new File(target.artPath).delete();
                            } catch (Throwable e1) {
                            }
                        }
                    }
                    } catch (Throwable e) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                            Logger2.logError(e);
                    }
                    // Cleared whether or not the delete succeeded, so the returned album shows no
                    // art.
                    target.artPath = null;
                }

                // Cached art is cleared for the opened album and for the songs returned by
                // getAlbumSongs with these arguments, so views reload the changed image. A
                // text-only edit skips this.
                if (selectedBitmap != null || imageRemoved) {
                    imageLoader.removeAlbumPath(album);

                    List<Song> songs = MediaStoreQueries.getAlbumSongs(TagAlbumActivity.this, album, 2, true);
                    for (Song song : songs)
                        imageLoader.clearSongArtwork(song);
                }
                return target;
            }

            @Override
            public void onCancelled(Object result) {
                super.onCancelled(result);

                MusicController control = getPlayerService();
                if (control != null) {
                    control.refreshSongs();
                }
            }

            @Override
            public void onResult(Object result) {
                // A failure shows an error and logs a failure event, and the activity stays open
                // so the user can try again.
                if (result instanceof Throwable) {
                    AppUtils.showErrorRes(
                            TagAlbumActivity.this,
                            StringRes.operation_failed,
                            (Throwable) result,
                            false);
                    Analytics.logEvent(
                            "tag",
                            "edit album tag",
                            "failure");
                } else {
                    Intent data = new Intent();
                    AppUtils.putParcelableExtra(
                            data,
                            "album",
                            result instanceof Album ? (Album) result : album);
                    setResult(RESULT_OK, data);
                    MusicController control = getPlayerService();
                    if (control != null)
                        control.refreshSongs();

                    Analytics.logEvent(
                            "tag",
                            "edit album tag",
                            "success");
                    // Finishing only after setResult lets the caller receive the updated album.
                    finish();
                }
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Without an album extra there is nothing to edit, so the activity closes at once and the
        // other setup steps are skipped.
        album = (Album) AppUtils.getParcelableExtra(getIntent(), "album");
        if (album == null) {
            finish();
            return;
        }

        Drawable defCover = AppUtils.getTintedDrawable(this, DrawableRes.ve_album, AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));

        artistInput = (EditText) findViewById(ViewIds.artist);
        albumInput = (EditText) findViewById(ViewIds.album);
        yearInput = (EditText) findViewById(ViewIds.year);
        genreInput = (AutoCompleteTextView) findViewById(ViewIds.genre);
        albumArtistInput = (EditText) findViewById(ViewIds.album_artist);

        genreInput.setAdapter(new ArrayAdapter<String>(this, LayoutIds.suggest_item, GenreIds.getGenreNames()));

        genreInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Opens the genre suggestions when the field gains focus, but only while the
                    // view is attached to a window and no popup is already showing. Any error is
                    // logged instead of being thrown.
                    if (ViewCompat.isAttachedToWindow(genreInput) && hasFocus && !genreInput.isPopupShowing())
                        genreInput.showDropDown();
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
        });

        genreInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // A tap on an already focused field does not change focus, so this covers the
                    // case the focus listener misses.
                    if (ViewCompat.isAttachedToWindow(genreInput) && !genreInput.isPopupShowing()
                            && genreInput.isFocused())
                        genreInput.showDropDown();
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
                // Returning false lets the normal touch handling, such as cursor placement, still
                // run.
                return false;
            }
        });

        if (!isDarkTheme()) {
            // A result of 0 means the attribute has no resource, and the default drop-down
            // background is kept.
            int selector = AppUtils.getThemeAttrResourceId(this, AttrRes.popupBackground);
            if (selector != 0)
                genreInput.setDropDownBackgroundResource(selector);
        }

        // "<unknown>" is shown as an empty field, so the starting artist text can differ from
        // album.artist, and setupViews uses that difference later.
        artistInput.setText(
                "<unknown>".equals(album.artist) ? "" : album.artist);
        albumInput.setText(album.title);

        // The cover is loaded at once so the image view starts with either the real art or the
        // tinted default drawable.
        Bitmap cover = imageLoader.loadAlbumBitmap(album, true);

        Drawable d;
        if (cover != null) {
            d = new BitmapDrawable(getResources(), cover);
        } else {
            d = defCover;
        }

        imageLoader.displayAlbumWithDrawable(album,
                null, imageView, d, false, false, true);
    }

    /**
     * Fires for every field, and only after setupViews has attached the listeners, so values
     * filled in by code before that don't count as edits.
     */
    public void afterTextChanged(Editable s) {
        changed = true;

        updateSaveButton();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);

        // setupContent may have finished the activity for a missing album, so nothing is loaded in
        // that case.
        if (album == null)
            return;

        // The subtitle includes the artist only when it is known; otherwise it shows the title
        // alone.
        if (toolbar != null) {
            if (!TextUtils.isEmpty(album.artist) && !"<unknown>".equals(album.artist))
                toolbar.setSubtitle(album.title + " - " + album.artist);
            else
                toolbar.setSubtitle(album.title);
        }

        new ContextTask<Void, Map<String, String>>(this) {

            @Override
            public Map<String, String> doInBackground(Void... params) {
                // Reads the tags of all the album's songs in the background; collectCommonTags
                // turns them into a map by tag name.
                List<String> songs = MediaStoreQueries.getSongPathsForAlbum(getContentResolver(), album);
                return collectCommonTags(songs);
            }

            @Override
            public void onResult(final Map<String, String> tags) {
                // Fields are filled from the map after a 200 ms delay on the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only keys that are present are applied, so a tag missing from the map
                        // leaves its field empty.
                        if (tags != null) {
                            if (tags.containsKey("YEAR"))
                                yearInput.setText(tags.get("YEAR"));
                            if (tags.containsKey("GENRE"))
                                genreInput.setText(tags.get("GENRE"));
                            if (tags.containsKey("ALBUM_ARTIST"))
                                albumArtistInput.setText(tags.get("ALBUM_ARTIST"));
                        }

                        // Listeners are attached after setText, so filling the fields doesn't mark
                        // the form as changed.
                        artistInput.addTextChangedListener(TagAlbumActivity.this);
                        albumInput.addTextChangedListener(TagAlbumActivity.this);
                        yearInput.addTextChangedListener(TagAlbumActivity.this);
                        genreInput.addTextChangedListener(TagAlbumActivity.this);
                        albumArtistInput.addTextChangedListener(TagAlbumActivity.this);

                        // These values are taken after the map was applied, so they match what the
                        // user first sees, and saving compares against them.
                        initialArtist = artistInput.getText().toString();
                        initialAlbum = albumInput.getText().toString();
                        initialYear = yearInput.getText().toString();
                        initialGenre = genreInput.getText().toString();
                        initialAlbumArtist = albumArtistInput.getText().toString();

                        // For example, an "<unknown>" artist leaves the field empty, and ""
                        // differs from "<unknown>". The button is then shown, so the user can save
                        // the cleaned value without editing anything.
                        if (album != null &&
                                (!initialAlbum.equals(album.title) || !initialArtist.equals(album.artist))) {
                            showFab();
                        }
                    }
                }, 200);
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
    }
}
