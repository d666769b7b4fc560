/*
 * Lets the user pick which artwork kinds to fetch, with one checkbox for album covers and one for
 * artist images. onCreate builds the boxes from the default preferences before super.onCreate
 * runs, and the OK button reads them back into onArtworkChosen. Storing the choice is left to the
 * subclass.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Chooses which artwork is downloaded: album covers, artist images, both or none. The boxes start
 * from the stored choice ("downloadArtwork" when a type was never stored); OK hands the choice to
 * onArtworkChosen, Cancel passes nothing on.
 */
public abstract class ArtworkDownloadDialogBase extends TitledDialog {
    public CheckBox albumBox;
    public CheckBox artistBox;

    public ArtworkDownloadDialogBase(Context context) {
        super(context);
        // The boxes are created in onCreate, which runs before the user can press OK, so they are
        // set by the time this listener reads them.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onArtworkChosen(albumBox.isChecked(), artistBox.isChecked());
            }
        });
        // A null listener makes Cancel simply dismiss without calling onArtworkChosen.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    public abstract void onArtworkChosen(boolean downloadAlbum, boolean downloadArtist);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getContext().getString(StringRes.download_artwork));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The general setting is the fallback for each kind: if downloadArtwork is false and
        // downloadAlbumArtwork was never stored, the album box starts unchecked.
        boolean all = prefs.getBoolean("downloadArtwork", true);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getContext().getResources().getDimensionPixelSize(DimenRes.list_padding);
        content.setPadding(padding, padding, padding, padding);
        albumBox = new CheckBox(getContext());
        albumBox.setText(StringRes.album_uppercase);
        albumBox.setChecked(prefs.getBoolean("downloadAlbumArtwork", all));
        artistBox = new CheckBox(getContext());
        artistBox.setText(StringRes.artist_uppercase);
        artistBox.setChecked(prefs.getBoolean("downloadArtistArtwork", all));
        // Boxes are tinted only under the custom theme; otherwise they keep the platform look.
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintCheckBox(albumBox);
            ThemeTints.tintCheckBox(artistBox);
        }
        content.addView(albumBox);
        content.addView(artistBox);
        setView(content);
        super.onCreate(savedInstanceState);
    }
}
