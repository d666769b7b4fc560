/*
 * Edits the tags of one song file. setupContent takes a Song from the launching intent, binds the
 * edit fields and connects a media scanner. setupViews reads the file with jaudiotagger on a
 * background task, and 200 ms after the result arrives it fills the fields and registers this
 * activity as their text watcher. pickImageSource writes the fields and artwork back to the file
 * on a worker, then either rescans the file and waits on lock until onScanCompleted patches the
 * media store, or updates the store directly. The tag* fields carry a snapshot of the edits
 * between the UI thread, the worker and the scanner callback.
 */
package dall.studio.Dall.Player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.TagException;

import org.jaudiotagger.tag.images.AndroidArtwork;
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
import org.jaudiotagger.tag.FieldKey;
import unnamed.StorageUtils;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import unnamed.ImageLoader2;
import org.jaudiotagger.audio.mp3.MP3File;
import unnamed.AppUtils;
import unnamed.Analytics;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import unnamed.AttrRes;

/**
 * Save button state comes from edited, imageRemoved and selectedBitmap, with a non-blank title as
 * a precondition; the inherited save action lands in pickImageSource.
 */
public class TagSongActivity extends TagImageActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Bound in setupContent; each field is paired with one FieldKey in both the load and the save
	 * paths.
	 */
	public EditText titleView;
	public EditText artistView;
	public EditText albumView;
	public EditText yearView;
	public EditText trackView;
	public AutoCompleteTextView genreView;
	public EditText lyricsView;
	public EditText commentView;
	public EditText albumArtistView;
	public EditText composerView;

	/**
	 * Connected in setupContent and disconnected in onDestroy; scanPath holds a file to scan once
	 * the connection comes up, for a save that finishes before the connection does.
	 */
	public MediaScannerConnection scanner;
	public String scanPath;

	public Song song;
	public ImageLoader2 artLoader;

	/**
	 * Set only after a successful read; while it is null, pickImageSource returns without writing.
	 */
	public AudioFile audioFile;

	public Handler handler = new Handler();

	/**
	 * Artwork embedded in the file when it was opened; removing an image deletes artwork on save
	 * only when this is non-null.
	 */
	public Bitmap albumArt;
	/**
	 * tagTitle, tagAlbum and tagArtist are snapshotted in onPreExecute; tagGenre and tagTrack hold
	 * the values as loaded from the file, so the save can tell what changed.
	 */
	public String tagTitle;
	public String tagAlbum;
	public String tagArtist;
	public String tagGenre;
	public String tagTrack;

	@Override
	public String getImageTitle() {
		String toolTitle;
		if (TextUtils.isEmpty(song.album)) {
			if (TextUtils.isEmpty(song.artist)) {
				toolTitle = MessageFormat.format("\"{0}\"", song.title);
			} else {
				toolTitle = MessageFormat.format("\"{0}\" \"{1}\"", song.title, song.artist);
			}
		} else if (TextUtils.isEmpty(song.artist) || "<unknown>".equals(song.artist)) {
			toolTitle = MessageFormat.format("\"{0}\"", song.album);
		} else {
			toolTitle = MessageFormat.format("\"{0}\" \"{1}\"", song.artist, song.album);
		}
		return toolTitle;
	}

	@Override
	public boolean hasCustomImage() {
		return albumArt != null;
	}

	@Override
	public Bitmap loadImage() throws IOException {
		Album album = new Album();
		album.title = song.album;
		album.artist = song.artist;
		return artLoader.fetchAlbumBitmap(album);
	}

	@Override
	public int getLayoutResId() {
		return LayoutIds.tag_song;
	}

	@Override
	public void updateSaveButton() {
		// The blank-title check comes first, so a whitespace-only title hides the button even when
		// an image was picked or removed.
		if (TextUtils.isEmpty(titleView.getText().toString().trim())) {
			hideFab();
		} else if (edited || imageRemoved || selectedBitmap != null) {
			showFab();
		} else {
			hideFab();
		}
	}

	@Override
	public void removeImage() {
		// Only flags the removal; nothing is written until save.
		imageRemoved = true;
		imageView.setImageResource(DrawableRes.img_album);
		updateSaveButton();
	}

	/**
	 * Errors are logged and the view keeps its text, so one unreadable field does not stop the
	 * remaining ones.
	 */
	public final void loadFieldText(TextView source, Tag tag, FieldKey field) {
		try {
			if (tag.hasField(field)) {
				source.setText(tag.getFirst(field));
			}
		} catch (Throwable e) {
			Logger2.logError(e);
		}
	}

	/**
	 * Writes the full text, including an empty string, through writeTag.
	 */
	public final void saveFieldText(TextView source, Tag tag, FieldKey field) {
		String value = source.getText().toString();
		writeTag(tag, field, value);
	}

	@Override
	public void setupViews(Bundle savedState) {
		super.setupViews(savedState);
		if (song != null) {
			String file = song.path;
			if (file != null) {
				if (toolbar != null) {
					toolbar.setSubtitle(file);
				}
				new ContextTask<Void, AudioFile>(this) {
					public Throwable loadError;

					@Override
					public AudioFile doInBackground(Void... arg0) {
						try {
							String path = song.path;
							// For a URI, the resolved file path is used when one is found;
							// otherwise the raw string is opened as a file path.
							if (path.contains("://")) {
								String p = AppUtils.getFilePath(TagSongActivity.this, Uri.parse(song.path));
								if (!TextUtils.isEmpty(p))
									path = p;
							}
							// Artwork is extracted on the worker before the audio read, so it is
							// available to onResult.
							albumArt = artLoader.extractSongTagArtwork(song, false);
							return AudioFileIO.read(new File(path));
						} catch (Throwable e) {
							// After an OutOfMemoryError, loadError stays null and the generic
							// toast is shown instead of the error dialog.
							if (e instanceof OutOfMemoryError) {
								System.gc();
							} else {
								loadError = e;
							}
							Logger2.logError("Error file format:", e);
						}
						return null;
					}

					@Override
					public void onResult(AudioFile result) {
						if (albumArt != null) {
							imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), albumArt));
						}
						if (result == null) {
							if (loadError != null) {
								AppUtils.showErrorRes(TagSongActivity.this, StringRes.invalid_file, loadError, false);
							} else {
								Toast.makeText(TagSongActivity.this, StringRes.invalid_file, Toast.LENGTH_LONG).show();
							}
							// The editor cannot work without a readable file, so the activity
							// closes.
							TagSongActivity.this.finish();
						} else {
							audioFile = result;
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									Tag tag = audioFile.getTag();
									if (tag != null) {
										loadFieldText(titleView, tag, FieldKey.TITLE);
										loadFieldText(artistView, tag, FieldKey.ARTIST);
										loadFieldText(albumView, tag, FieldKey.ALBUM);
										loadFieldText(yearView, tag, FieldKey.YEAR);
										loadFieldText(trackView, tag, FieldKey.TRACK);
										loadFieldText(genreView, tag, FieldKey.GENRE);
										loadFieldText(lyricsView, tag, FieldKey.LYRICS);
										loadFieldText(albumArtistView, tag, FieldKey.ALBUM_ARTIST);
										loadFieldText(composerView, tag, FieldKey.COMPOSER);

										// Walks the comment fields by index and passes the
										// matching index to getValue; if none qualifies or the
										// value is empty, falls back to the first comment.
										if (tag.hasField(FieldKey.COMMENT)) {
											// Prefer a comment entry that is not a description field
											String v = null;
											try {
												List<TagField> fields = tag.getFields(FieldKey.COMMENT);
												if (fields != null) {
													for (int i = 0; i < fields.size(); i++) {
														TagField f = fields.get(i);
														if (f != null && !f.toString().contains("Description")) {
															v = tag.getValue(FieldKey.COMMENT, i);
															break;
														}
													}
												}
											} catch (Throwable e) {
											}
											if (TextUtils.isEmpty(v)) {
												v = tag.getFirst(FieldKey.COMMENT);
											}
											commentView.setText(v);
										}
									}
									// Watchers are attached only after the fields are filled, so
									// the loading setText calls above do not set edited.
									titleView.addTextChangedListener(TagSongActivity.this);
									artistView.addTextChangedListener(TagSongActivity.this);
									albumView.addTextChangedListener(TagSongActivity.this);
									yearView.addTextChangedListener(TagSongActivity.this);
									trackView.addTextChangedListener(TagSongActivity.this);
									genreView.addTextChangedListener(TagSongActivity.this);
									lyricsView.addTextChangedListener(TagSongActivity.this);
									commentView.addTextChangedListener(TagSongActivity.this);
									albumArtistView.addTextChangedListener(TagSongActivity.this);
									composerView.addTextChangedListener(TagSongActivity.this);

									String _title = titleView.getText().toString();
									String _album = albumView.getText().toString();
									String _artist = artistView.getText().toString();
									tagGenre = genreView.getText().toString();
									tagTrack = trackView.getText().toString();

									if (song != null) {
										// Shows the save button when the file's tags differ from
										// the media store values the Song arrived with, even
										// though nothing was typed.
										if (!_title.equals(song.title) || !_album.equals(song.album) || !_artist.equals(song.artist)) {
											showFab();
										}
									}
								}
							}, 200);
						}
					}
				}.executeOnExecutor(ThreadPools.EXECUTOR);
			}
		}
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		super.setupContent(savedInstanceState);
		artLoader = new ImageLoader2(this);
		song = (Song) AppUtils.getParcelableExtra(getIntent(), "song");
		// Without a song path there is nothing to edit, so the activity closes.
		if (song == null || song.path == null) {
			finish();
		} else {
			titleView = (EditText) findViewById(ViewIds.title);
			artistView = (EditText) findViewById(ViewIds.artist);
			albumView = (EditText) findViewById(ViewIds.album);
			yearView = (EditText) findViewById(ViewIds.year);
			trackView = (EditText) findViewById(ViewIds.track);
			genreView = (AutoCompleteTextView) findViewById(ViewIds.genre);
			albumArtistView = (EditText) findViewById(ViewIds.album_artist);
			composerView = (EditText) findViewById(ViewIds.composer);

			lyricsView = (EditText) findViewById(ViewIds.lyrics_text);
			commentView = (EditText) findViewById(ViewIds.comment);

			genreView.setAdapter(new ArrayAdapter<>(this, LayoutIds.suggest_item, GenreIds.getGenreNames()));
			genreView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					try {
						// Opening the dropdown on focus, and on touch below, lists the genre
						// suggestions before anything is typed.
						if (hasFocus && !genreView.isPopupShowing()) {
							genreView.showDropDown();
						}
					} catch (Throwable e) {
						Logger2.logError(e);
					}
				}
			});
			genreView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					try {
						if (!genreView.isPopupShowing() && genreView.isFocused()) {
							genreView.showDropDown();
						}
					} catch (Throwable e) {
						Logger2.logError(e);
					}
					// Returning false lets the normal touch handling, such as cursor placement,
					// still run.
					return false;
				}
			});
			if (!isDarkTheme()) {
				int background = AppUtils.getThemeAttrResourceId(this, AttrRes.popupBackground);
				if (background != 0) {
					genreView.setDropDownBackgroundResource(background);
				}
			}

			titleView.setText(song.title);
			artistView.setText(song.artist);
			albumView.setText(song.album);
			imageView.setImageResource(DrawableRes.img_album);

			scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {

				@Override
				public void onMediaScannerConnected() {
					// Covers a save that finished before the connection existed and so stored its
					// path here instead of scanning.
					if (scanPath != null) {
						scanner.scanFile(scanPath, null);
					}
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					Song song = MediaStoreQueries.getSongByPath(getContentResolver(), path);

					// Patches the store only when the scanned entry differs from a non-null
					// snapshot value, e.g. the scanner reads album X but the user typed Y.
					if (song != null && (tagTitle != null && !tagTitle.equals(song.title) || tagAlbum != null && !tagAlbum.equals(song.album) || tagArtist != null && !tagArtist.equals(song.artist))) {
						MediaStoreQueries.updateSongMetadata(getContentResolver(), song.id, tagTitle, tagAlbum, tagArtist);
					}

					// Wakes the worker blocked in pickImageSource.
					synchronized (lock) {
						scanDone = true;
						lock.notify();
					}
				}

			});
			scanner.connect();
		}
	}

	/**
	 * Guards scanDone, which the worker clears before a scan and which onScanCompleted or onCancel
	 * set to end the wait.
	 */
	public final Object lock = new Object();
	private boolean scanDone;

	@Override
	public void onDestroy() {
		if (scanner != null) {
			scanner.disconnect();
		}
		super.onDestroy();
	}

	public boolean edited;

	@Override
	public void afterTextChanged(Editable s) {
		// Any change in any watched field counts as an edit; the text itself is not compared with
		// the loaded value.
		edited = true;
		updateSaveButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void pickImageSource() {
		// Despite the name, this performs the save; a stale scanPath from an earlier save is
		// cleared first.
		scanPath = null;
		if (audioFile == null) {
			return;
		}
		try {
			// Holds view values read on the UI thread in onPreExecute for the media store update
			// done on the worker.
			class ScanValues {
				String year;
				String track;
				String genre;
				String albumArtist;
				String composer;
			}

			new ContextTask<Void, Throwable>(this, true) {

				ScanValues values = new ScanValues();

				// Releases a worker that may be waiting for the scan, so cancelling does not leave
				// it blocked.
				@Override
				public void onCancel() {
					super.onCancel();
					synchronized (lock) {
						scanDone = true;
						lock.notify();
					}
				}

				@Override
				public Throwable doInBackground(Void... p1) {
					// Prefers the path of the file actually read, which may differ from a content
					// URI in song.path.
					StorageUtils.AudioFileTask writeOp = new StorageUtils.AudioFileTask((audioFile != null && audioFile.getFile() != null) ? audioFile.getFile().getPath() : song.path) {
						@Override
						public void process(File f) throws IOException, CannotReadException, CannotWriteException, InvalidAudioFrameException, ReadOnlyFileException, FieldDataInvalidException, TagException {

							// Re-reads the file it is given rather than reusing the loaded
							// AudioFile, so each call writes against the file's current contents.
							AudioFile audioFile = AudioFileIO.read(f);
							Tag tag = audioFile.getTag();
							if (tag == null) {
								tag = audioFile.createDefaultTag();
								audioFile.setTag(tag);
							} else if (audioFile instanceof MP3File && tag instanceof ID3v1Tag) {
								((MP3File) audioFile).setID3v1Tag(null);
								tag = audioFile.createDefaultTag();
								audioFile.setTag(tag);
							}
							saveFieldText(titleView, tag, FieldKey.TITLE);
							saveFieldText(artistView, tag, FieldKey.ARTIST);
							saveFieldText(albumView, tag, FieldKey.ALBUM);
							saveFieldText(yearView, tag, FieldKey.YEAR);
							saveFieldText(trackView, tag, FieldKey.TRACK);
							saveFieldText(genreView, tag, FieldKey.GENRE);
							saveFieldText(lyricsView, tag, FieldKey.LYRICS);
							saveFieldText(commentView, tag, FieldKey.COMMENT);
							saveFieldText(albumArtistView, tag, FieldKey.ALBUM_ARTIST);
							saveFieldText(composerView, tag, FieldKey.COMPOSER);

							// Clearing deletes artwork only when the song had art. If imageRemoved is
							// set but there was none, selectedBitmap is still checked.
							if (albumArt != null && imageRemoved) {
								tag.deleteArtworkField();
							} else if (selectedBitmap != null) {
								tag.deleteArtworkField();

								ByteArrayOutputStream b = new ByteArrayOutputStream();
								// PNG is lossless, so the quality argument does not affect the
								// output.
								selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
								AndroidArtwork artwork = new AndroidArtwork();
								artwork.setBinaryData(b.toByteArray());
								artwork.setHeight(selectedBitmap.getHeight());
								artwork.setWidth(selectedBitmap.getWidth());
								artwork.setMimeType("image/png");
								tag.setField(artwork);
							}

							audioFile.commit();
						}
					};
					try {
						writeOp.process(audioFile.getFile());
					} catch (CannotWriteException e) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
								|| !StorageUtils.tryWriteToVolume(TagSongActivity.this, writeOp, true)) {
							return e;
						}
					} catch (Throwable e) {
						return e;
					}
					// A changed album, artist or genre takes the rescan path; otherwise the store
					// is updated directly, e.g. when only the year changes.
					if (!TextUtils.equals(song.album, tagAlbum) || !TextUtils.equals(song.artist, tagArtist) || !TextUtils.equals(values.genre, tagGenre)) {

						synchronized (lock) {
							// Cleared before scanning so a true value left by an earlier save
							// cannot skip the wait.
							scanDone = false;
						}
						if (scanner.isConnected()) {
							scanner.scanFile(audioFile.getFile().getPath(), null);
						} else {
							scanPath = audioFile.getFile().getPath();
						}

						if (this.isCancelled()) {
							return null;
						}
						// Wait until the scan result has been written to the media store
						synchronized (lock) {
							try {
								// The loop rechecks after each wake; an interrupt ends the wait
								// without retrying.
								while (!scanDone && !this.isCancelled()) {
									lock.wait();
								}
							} catch (InterruptedException e) {
								//do nothing
							}
						}
					} else {
						// -1 is passed when a value is unparsed or unchanged.
						int trackInt = -1;
						int yearInt = -1;

						// Track is parsed only when it changed: 3 kept as 3 gives -1, 3 changed to
						// 4 gives 4, and 4a gives -1.
						if (!TextUtils.equals(values.track, tagTrack)) {
							try {
								trackInt = Integer.parseInt(values.track);
							} catch (NumberFormatException e) {
								//do nothing
							}
						}
						try {
							// Year is always parsed; an empty or non-numeric year gives -1.
							yearInt = Integer.parseInt(values.year);
						} catch (NumberFormatException e) {
							//do nothing
						}
						MediaStoreQueries.updateSongTags(getContentResolver(), song.id, tagTitle, values.albumArtist, yearInt, trackInt, values.composer);
					}
					if (selectedBitmap != null || imageRemoved) {
						// Drops cached artwork so the new or removed image shows up.
						artLoader.clearSongArtwork(song);
					}
					return null;
				}

				@Override
				public void onResult(Throwable p1) {

					// A null result means the write and the store update both completed.
					if (p1 == null) {

						MusicController controller = TagSongActivity.this.getPlayerService();
						if (controller != null) {
							controller.refreshSongs();
						}
						setResult(RESULT_OK);
						Analytics.logEvent("tag", "edit song tag", "success");
						TagSongActivity.this.finish();
					} else {
						String sdcard = AppUtils.getExternalStoragePath(TagSongActivity.this);
						String dest = audioFile.getFile() == null ? null : audioFile.getFile().getPath();
						String err;
						// On API 19 a file under the external storage path gets a fixed
						// explanatory message instead of the exception text.
						if (Build.VERSION.SDK_INT == 19 && !TextUtils.isEmpty(sdcard) && dest != null && dest.startsWith(sdcard)) {
							err = "External SD card is not writable on Android KitKat(4.4) due to system limitation.";
						} else {
							err = p1.getLocalizedMessage();
							Logger2.logError(p1);
						}
						// Wraps the message in an IOException so the dialog shows the chosen text.
						AppUtils.showErrorRes(TagSongActivity.this, StringRes.operation_failed, new IOException(err), false);
						Analytics.logEvent("tag", "edit song tag", "failure");
					}
				}

				@Override
				public void onCancelled(Throwable p1) {
					super.onCancelled(p1);
					// The file may already have been written before cancelling, so the song list
					// is still refreshed.
					MusicController controller = TagSongActivity.this.getPlayerService();
					if (controller != null) {
						controller.refreshSongs();
					}
				}

				@Override
				public void onPreExecute() {
					super.onPreExecute();
					// Snapshot taken on the UI thread before doInBackground starts.
					tagTitle = titleView.getText().toString();
					tagAlbum = albumView.getText().toString();
					tagArtist = artistView.getText().toString();

					values.genre = genreView.getText().toString();
					values.track = trackView.getText().toString();
					values.year = yearView.getText().toString();
					values.albumArtist = albumArtistView.getText().toString();
					values.composer = composerView.getText().toString();
				}

			}.executeOnExecutor(ThreadPools.EXECUTOR);
		} catch (final Throwable e) {
			// Reports errors thrown while creating or starting the task.
			AppUtils.showErrorRes(this, StringRes.operation_failed, e, false);
		}
	}

}
