/*
 * Asks for confirmation before deleting the given songs. It reuses SongListDialog with the
 * delete_confirm title and delete_confirm_desc strings and passes the click listener through
 * unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

public class DeleteConfirmDialog extends SongListDialog {
    public DeleteConfirmDialog(Context context, List<Song> songList, DialogInterface.OnClickListener listener) {
        super(context, StringRes.delete_confirm, StringRes.delete_confirm_desc, songList, listener);
    }
}
