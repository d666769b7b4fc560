/*
 * Confirmation dialog for an action on a list of songs, built on TextListDialog, which asks it for
 * the title id, the message text and the list contents. The song titles fill the list in the given
 * order. OK goes to the caller's listener, which can read the songs back through getSongs, and
 * cancel only closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks to confirm an action on songs: a message above the list of their titles, OK and cancel.
 * The listener gets OK; it reads the songs back through getSongs.
 */
public class SongListDialog extends TextListDialog {
    public final int titleResId;
    public final int messageResId;
    public final List<Song> songs;

    public SongListDialog(Context context, int titleResId, int messageResId, List<Song> songs, DialogInterface.OnClickListener listener) {
        super(context);
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.songs = songs;
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), listener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public String getMessageText() {
        return getContext().getString(messageResId);
    }

    @Override
    public void populateList(ListView listView) {
        // One row per song in list order, so a song listed twice appears twice.
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        // Each row uses the list_entry layout, with the title placed in its text view.
        listView.setAdapter(new ArrayAdapter<>(getContext(), LayoutIds.list_entry, ViewIds.text, titles));
    }
}
