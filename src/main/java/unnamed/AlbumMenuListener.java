/*
 * Serves as the click and long-click handler for an album row's menu button and as the popup's
 * item handler. The artist and edit-tag items act on the album itself; every other item first
 * loads the album's songs with AlbumSongsLoader on ThreadPools.EXECUTOR and acts in onSongsLoaded.
 * Delete passes through a confirm dialog and a DeleteTask, then reports to onAlbumChanged.
 * Subclasses supply isScrolling and onAlbumChanged and may override isFromAlbumView.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import dall.studio.Dall.Player.ArtistActivity;
import dall.studio.Dall.Player.TagAlbumActivity;
import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Popup menu (album_menu) of one album: play, play next, add to playlist, add to queue, open the
 * artist (only where the list is not the artist's own), edit tags and delete. The song actions
 * load the album's songs first. No menu opens while the list scrolls.
 */
public abstract class AlbumMenuListener implements View.OnClickListener, View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener {
    public final Context context;
    public final Album album;
    /**
     * Held weakly so the listener does not keep a recycled row alive; when it is gone the clicked
     * view anchors the popup.
     */
    public final WeakReference<View> anchorRef;

    public AlbumMenuListener(Context context, Album album, View anchor) {
        this.context = context;
        this.album = album;
        this.anchorRef = new WeakReference<>(anchor);
    }

    public abstract boolean isScrolling();

    /**
     * Called once the album's songs and the album itself are deleted.
     */
    public abstract void onAlbumChanged(Album album);

    /**
     * False where the list already belongs to the album's artist, which hides "artist".
     */
    public boolean isFromAlbumView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (isScrolling()) return;
        // An error while building or showing the menu is logged rather than thrown out of the
        // click.
        try {
            PopupMenu popupMenu = ThemeTints.createPopupMenu(anchorRef.get() != null ? anchorRef.get() : v);
            popupMenu.inflate(MenuIds.album_menu);
            MenuItem artistItem = popupMenu.getMenu().findItem(ViewIds.artist);
            // The item may be absent from the inflated menu, hence the check.
            if (artistItem != null) {
                artistItem.setVisible(isFromAlbumView());
            }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } catch (Throwable e) {
            Logger2.logError(e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Opens the same menu and consumes the event, so a long press does not also count as a
        // click.
        onClick(v);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == ViewIds.artist) {
            // Finds the artist by album.artistId in the background and opens ArtistActivity only
            // when one is found.
            new ArtistPickerTask(context, album.artistId, 9) {
                @Override
                public void onArtistLoaded(Artist artist) {
                    if (artist != null) {
                        Intent intent = new Intent(context, ArtistActivity.class);
                        AppUtils.putParcelableExtra(intent, "artist", artist);
                        context.startActivity(intent);
                    }
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);
            return true;
        } else if (itemId == ViewIds.edit_tag) {
            // Request 103 reloads the album list when the tags were saved.
            Intent intent = new Intent(context, TagAlbumActivity.class);
            AppUtils.putParcelableExtra(intent, "album", album);
            // startActivityForResult needs an Activity; when getActivity finds none, the editor
            // opens without a result and the reload tied to request 103 does not happen.
            Activity activity = AppUtils.getActivity(context);
            if (activity != null) {
                activity.startActivityForResult(intent, 103);
            } else {
                context.startActivity(intent);
            }
            return true;
        }
        // itemId is captured for the callback, which runs after the songs load; an item matched by
        // none of the branches loads the songs and then does nothing.
        new AlbumSongsLoader(context, album, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                if (itemId == ViewIds.play) {
                    // The rating prompt may appear only when playFrom reports that playback
                    // started.
                    if (PlaybackQueueHelper.playFrom(context, songs, null)) {
                        AppRater.showRatingPromptIfDue(context);
                    }
                } else if (itemId == ViewIds.play_next) {
                    PlaybackQueueHelper.enqueueAllNext(context, songs);
                } else if (itemId == ViewIds.add2playlist) {
                    // An album with no songs opens no playlist picker.
                    if (songs.size() > 0) {
                        new PlaylistPickerDialog2(context, songs, album.title).show();
                    }
                } else if (itemId == ViewIds.add2queue) {
                    int songCount = songs.size();
                    // The toast appears only when playAll reports success, using the count read
                    // before the call.
                    if (PlaybackQueueHelper.playAll(context, songs)) {
                        Toast.makeText(context, PluralStrings.addToQueueText(context.getResources(), songCount),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (itemId == ViewIds.delete) {
                    confirmDelete(songs);
                }
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
        return true;
    }

    /**
     * Nothing is deleted until the user confirms; the DeleteTask then runs deleteInBackground off
     * the main thread and onDeleteFinished afterwards.
     */
    public final void confirmDelete(List<Song> songs) {
        new DeleteConfirmDialog(context, songs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask(context, songs) {
                    @Override
                    public void deleteInBackground(ContentResolver resolver) {
                        if (resolver == null) return;
                        for (Song song : songs) {
                            // Each song row is removed first, then the album entry itself.
                            MediaStoreQueries.deleteSong(resolver, song);
                        }
                        MediaStoreQueries.deleteAlbum(resolver, album);
                    }

                    @Override
                    public void onDeleteFinished(Void result) {
                        // Lets the subclass drop or reload the deleted album.
                        onAlbumChanged(album);
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            }
        }).show();
    }
}
