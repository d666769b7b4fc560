/*
 * Builds a multi-choice dialog with Ringtone checked at first. On OK, the checked boxes select the
 * matching RingtoneManager types in list order. The callback receives those types with the song's
 * content URI, built from its MediaStore id, and is called only when at least one box is checked.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import dall.studio.Dall.Player.model.Song;

/**
 * Asks which system sounds (ringtone, notification, alarm) the song becomes, and hands the chosen
 * RingtoneManager types with the song's media URI to the callback.
 */
public class SetAsDialog {

    public interface Callback {
        void onRingtoneSelected(IntList types, Uri uri);
    }

    /**
     * TYPES and LABELS are parallel: box i shows LABELS[i] and stands for TYPES[i].
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] LABELS = {"Ringtone", "Notification", "Alarm"};

    private final AlertDialog dialog;

    public SetAsDialog(Context context, final Song song, final Callback callback) {
        // This array is both the initial state handed to the builder and the live state the click
        // listener keeps up to date.
        final boolean[] checked = {true, false, false};
        dialog = new AlertDialog.Builder(context)
                .setTitle(StringRes.set_as)
                .setMultiChoiceItems(LABELS, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final IntList types = new IntList();
                        for (int i = 0; i < TYPES.length; i++) {
                            if (checked[i]) {
                                types.add(TYPES[i]);
                            }
                        }
                        // With every box unchecked, OK closes the dialog without calling back.
                        if (types.getSize() > 0) {
                            // A song with id 42, for example, gives the external audio content URI
                            // with "/42" appended.
                            callback.onRingtoneSelected(types,
                                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id));
                        }
                    }
                })
                .setNegativeButton(StringRes.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
