/*
 * Shows a popup of actions for one artist and carries out the chosen one. Tag editing starts
 * TagArtistActivity at once; every other item first loads the artist's songs through
 * ArtistSongsTask and then acts on that list in its callback. Deleting asks for confirmation,
 * removes each song and then the artist in a DeleteTask, and reports back through onRemoved.
 * Subclasses supply isScrolling, which suppresses the menu, and onRemoved.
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

import dall.studio.Dall.Player.TagArtistActivity;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Popup menu (artist_menu) of one artist: play, play next, add to playlist, add to queue, edit
 * tags and delete. The song actions load the artist's songs first. No menu opens while the list
 * scrolls.
 */
public abstract class ArtistPopupMenu implements View.OnClickListener, View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener {
    public final Context context;
    public final Artist artist;
    /**
     * Held weakly so the popup does not keep a recycled row view alive; onClick falls back to the
     * clicked view once it is gone.
     */
    public final WeakReference<View> anchorRef;

    public ArtistPopupMenu(Context context, Artist artist, View anchor) {
        this.context = context;
        this.artist = artist;
        this.anchorRef = new WeakReference<>(anchor);
    }

    public abstract boolean isScrolling();

    /**
     * Called once the artist's songs and the artist itself are deleted.
     */
    public abstract void onRemoved(Artist artist);

    @Override
    public void onClick(View v) {
        // Taps that land while the list scrolls are ignored instead of opening a menu.
        if (isScrolling()) return;
        try {
            PopupMenu popupMenu = ThemeTints.createPopupMenu(anchorRef.get() != null ? anchorRef.get() : v);
            popupMenu.inflate(MenuIds.artist_menu);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } catch (Throwable e) {
            // Any failure while building or showing the popup is logged and swallowed, so a click
            // never crashes the list.
            Logger2.logError(e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press opens the same menu and reports the event consumed so no plain click
        // follows.
        onClick(v);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Declared final because the anonymous ArtistSongsTask below reads it after the songs
        // finish loading.
        final int itemId = item.getItemId();
        if (itemId == ViewIds.edit_tag) {
            // Request 104 reloads the artist list when the tags were saved.
            Intent intent = new Intent(context, TagArtistActivity.class);
            AppUtils.putParcelableExtra(intent, "artist", artist);
            // startActivityForResult needs an Activity; with any other context the editor still
            // opens, but no result 104 comes back.
            Activity activity = AppUtils.getActivity(context);
            if (activity != null) {
                activity.startActivityForResult(intent, 104);
            } else {
                context.startActivity(intent);
            }
            return true;
        }
        // The chosen item is remembered in itemId and only acted on once the artist's songs have
        // loaded.
        new ArtistSongsTask(context, artist, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                if (itemId == ViewIds.play) {
                    // The rating prompt is considered only when playback actually started.
                    if (PlaybackQueueHelper.playFrom(context, songs, null)) {
                        AppRater.showRatingPromptIfDue(context);
                    }
                } else if (itemId == ViewIds.play_next) {
                    PlaybackQueueHelper.enqueueAllNext(context, songs);
                } else if (itemId == ViewIds.add2playlist) {
                    // An empty song list opens no playlist picker.
                    if (songs.size() > 0) {
                        new PlaylistPickerDialog2(context, songs, artist.name).show();
                    }
                } else if (itemId == ViewIds.add2queue) {
                    // The count is taken before playAll so the toast reports how many songs were
                    // handed over.
                    int songCount = songs.size();
                    if (PlaybackQueueHelper.playAll(context, songs)) {
                        Toast.makeText(context, PluralStrings.addToQueueText(context.getResources(), songCount),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (itemId == ViewIds.delete) {
                    // Deletion is not immediate; it waits for the user to confirm.
                    confirmDelete(songs);
                }
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
        return true;
    }

    public final void confirmDelete(List<Song> songs) {
        new DeleteConfirmDialog(context, songs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask(context, songs) {
                    @Override
                    public void deleteInBackground(ContentResolver resolver) {
                        // Without a resolver nothing is deleted, yet onDeleteFinished still
                        // follows and reports the artist removed.
                        if (resolver == null) return;
                        for (Song song : songs) {
                            MediaStoreQueries.deleteSong(resolver, song);
                        }
                        // The artist entry goes only after every one of its songs has been
                        // deleted.
                        MediaStoreQueries.deleteArtist(resolver, artist);
                    }

                    @Override
                    public void onDeleteFinished(Void result) {
                        onRemoved(artist);
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            }
        }).show();
    }
}
