/*
 * Builds and handles a popup menu of actions for one song, opened by a click or long click on a
 * view. onClick inflates the menu, hides entries that a subclass's can* hooks reject or that the
 * song's fields can't support, lets prepareMenu adjust it, then shows it. onMenuItemClick
 * dispatches on the item id: play and queue actions go to PlaybackQueueHelper, artist and album
 * lookups run as tasks on ThreadPools.EXECUTOR before opening their activity, tag editing and
 * sharing launch intents, and deletion waits for a confirmation dialog. Outcomes reach the
 * subclass through onPlaylistAdded, onDeleteStarted and onSongRemoved, and unmatched ids go to
 * onUnhandledMenuItem.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import dall.studio.Dall.Player.AlbumActivity;
import dall.studio.Dall.Player.ArtistActivity;
import dall.studio.Dall.Player.TagSongActivity;
import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class SongMenu implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
    public final Song song;
    /**
     * Held weakly so the menu object doesn't keep the anchor view alive; onClick falls back to the
     * clicked view once it is gone.
     */
    public final WeakReference<View> anchorView;
    public final Context context;

    public SongMenu(Context context, final Song song, View view) {
        this.context = context;
        this.song = song;
        anchorView = new WeakReference<>(view);
    }

    @Override
    public void onClick(View view) {
        if (anchorView.get() != null) {
            view = anchorView.get();
        }
        PopupMenu menu = ThemeTints.createPopupMenu(view);
        menu.inflate(MenuIds.song_menu);
        menu.setOnMenuItemClickListener(this);
        Menu m = menu.getMenu();
        if (m != null) {
            MenuItem item;
            // Each block hides one item; findItem is null-checked because the inflated menu may
            // lack that id.
            if (!canPlayNext()) {
                item = m.findItem(ViewIds.play_next);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            // The album entry also hides when the song's album is empty or is MediaStore's
            // unknown-value placeholder, since there is no real album to open.
            if (!canShowAlbum() || TextUtils.isEmpty(song.album) || MediaStore.UNKNOWN_STRING.equals(song.album)) {
                item = m.findItem(ViewIds.album);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (!canShowArtist() || TextUtils.isEmpty(song.artist)) {
                item = m.findItem(ViewIds.artist);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (!canAddToQueue()) {
                item = m.findItem(ViewIds.add2queue);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (!canEditTag()) {
                item = m.findItem(ViewIds.edit_tag);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (!canDelete()) {
                item = m.findItem(ViewIds.delete);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            // Sharing builds a file URI from the path, so a song with a null or empty path gets no
            // share entry.
            if (TextUtils.isEmpty(song.path)) {
                item = m.findItem(ViewIds.share);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
        // Runs after the built-in hiding, so a subclass has the last say on visibility; it
        // receives m even when m is null.
        prepareMenu(m);
        // A failure while showing the popup is logged instead of propagating out of the click.
        try {
            menu.show();
        } catch (Exception e) {
            Logger2.logError(e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Shows the same menu and returns true to mark the long press as handled.
        onClick(view);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id == ViewIds.play) {
            // Choosing play on the song the subclass reports as playing does nothing; otherwise
            // playback starts from a one-song list.
            if (!isSongPlaying(song)) {
                List<Song> songs = new ArrayList<>();
                songs.add(song);
                PlaybackQueueHelper.playFrom(context, songs, null);
            }
        } else if (id == ViewIds.play_next) {
            PlaybackQueueHelper.playNext(context, song);
        } else if (id == ViewIds.add2playlist) {
            List<Song> songs = new ArrayList<>(1);
            songs.add(song);
            // Opens the playlist picker for a one-song list; the subclass hears onPlaylistAdded
            // when the dialog reports a selection.
            PlaylistPickerDialog2 dialog = new PlaylistPickerDialog2(context, songs, song.title);
            dialog.setListener(new PlaylistPickerDialog2.SelectionCallback() {
                @Override
                public void onSelected() {
                    SongMenu.this.onPlaylistAdded();
                }
            });
            dialog.show();
        } else if (id == ViewIds.add2queue) {
            List<Song> songs = new ArrayList<>(1);
            songs.add(song);
            // The toast, worded for one song, appears only when playAll returns true.
            if (PlaybackQueueHelper.playAll(context, songs)) {
                Toast.makeText(context, PluralStrings.addToQueueText(context.getResources(), 1), Toast.LENGTH_LONG).show();
            }
        } else if (id == ViewIds.artist) {
            if (context != null) {
                // The artist is looked up by song.artistId on the shared executor; the callback
                // opens ArtistActivity only when a non-null artist comes back.
                new ArtistPickerTask(context, song.artistId, 9) {
                    @Override
                    public void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(SongMenu.this.context, ArtistActivity.class);
                            AppUtils.putParcelableExtra(intent, "artist", artist);
                            SongMenu.this.context.startActivity(intent);
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            }
        } else if (id == ViewIds.album) {
            if (context != null) {
                // Same pattern for the album, looked up from the whole song; the callback's second
                // argument is not used.
                new AlbumFetchTask(context, song, new AlbumCallback() {
                    @Override
                    public void onAlbumLoaded(Album album, Song mockSong) {
                        if (album != null) {
                            Intent intent = new Intent(SongMenu.this.context, AlbumActivity.class);
                            AppUtils.putParcelableExtra(intent, "album", album);
                            SongMenu.this.context.startActivity(intent);
                        }
                    }
                }, 9).executeOnExecutor(ThreadPools.EXECUTOR);
            }
        } else if (id == ViewIds.edit_tag) {
            Intent editIntent = new Intent(context, TagSongActivity.class);
            AppUtils.putParcelableExtra(editIntent, "song", song);
            // An Activity context starts the editor with request code 105 so it can receive the
            // result; any other context just starts it.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(editIntent, 105);
            } else {
                context.startActivity(editIntent);
            }
        } else if (id == ViewIds.delete) {
            List<Song> songs = new ArrayList<>(1);
            songs.add(song);
            // Nothing is deleted until the confirmation dialog's listener runs, which then starts
            // a DeleteTask on the shared executor.
            new DeleteConfirmDialog(context, songs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    new DeleteTask(SongMenu.this.context, ((DeleteConfirmDialog) dialog).getSongs()) {
                        @Override
                        public void deleteInBackground(ContentResolver contentResolver) {
                            // The removal targets this menu's song, the only entry in the list
                            // given to the dialog, and is skipped when no resolver is supplied.
                            if (contentResolver != null) {
                                MediaStoreQueries.deleteSong(contentResolver, SongMenu.this.song);
                            }
                        }

                        @Override
                        public void onPreExecute() {
                            // The subclass is told before the base pre-execute step runs.
                            SongMenu.this.onDeleteStarted();
                            super.onPreExecute();
                        }

                        @Override
                        public void onDeleteFinished(Void param) {
                            // Reported once the task finishes, passing the deleted song.
                            SongMenu.this.onSongRemoved(SongMenu.this.song);
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            }).show();
        } else if (id == ViewIds.share) {
            try {
                // Sends a file URI for the song's path as an audio stream through a chooser; any
                // Throwable here, from building the URI to launching, is shown as an
                // operation_failed error.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.path)));
                shareIntent.setType("audio/*");
                context.startActivity(Intent.createChooser(shareIntent, context.getText(StringRes.share_via)));
            } catch (Throwable error) {
                AppUtils.showErrorRes(context, StringRes.operation_failed, error, true);
            }
        } else {
            onUnhandledMenuItem(menuItem);
        }
        // Returns true for every item, including those handed to onUnhandledMenuItem.
        return true;
    }

    public abstract void onPlaylistAdded();
    public abstract void onSongRemoved(Song song);
    public abstract void onDeleteStarted();
    public abstract void prepareMenu(Menu menu);
    /**
     * Each can* hook is asked every time the menu opens; false hides the matching item.
     */
    public abstract boolean canAddToQueue();
    public abstract boolean canShowAlbum();
    public abstract boolean canShowArtist();
    public abstract boolean canDelete();
    public abstract boolean canEditTag();
    public abstract boolean canPlayNext();
    public abstract void onUnhandledMenuItem(MenuItem menuItem);
    public abstract boolean isSongPlaying(Song currentSong);
}
