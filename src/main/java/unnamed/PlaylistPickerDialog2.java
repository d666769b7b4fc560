/*
 * Shows a dialog that adds a given list of songs to a playlist, listing the playlists below a
 * fixed "new playlist" header row. The playlists are queried once in the constructor and bound by
 * PlaylistAdapter, which caches each row's label and icon in a ViewHolder tag. Choosing the header
 * opens a TextInputDialog whose OK button runs CreatePlaylistTask with the typed name. Choosing a
 * playlist runs AddToPlaylistTask and, once that completes, calls the SelectionCallback if one is
 * set. Both tasks run on ThreadPools.EXECUTOR.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.util.List;

public class PlaylistPickerDialog2 extends TextListDialog {

    public final List<Song> songs;
    public final List<Playlist> playlists;

    public final Drawable addIcon;
    public final Drawable playlistIcon;
    /**
     * Only passed on to the TextInputDialog for a new playlist.
     */
    public final String ownerTag;
    /**
     * Optional. It is read only when AddToPlaylistTask completes, so it can be set any time before
     * that.
     */
    public SelectionCallback listener;

    public interface SelectionCallback {
        void onSelected();
    }

    public PlaylistPickerDialog2(final Context context, final List<Song> songs, final String ownerTag) {
        super(context);
        setCanceledOnTouchOutside(true);

        this.songs = songs;
        this.ownerTag = ownerTag;
        // Queried once here, so the list shows the playlists as they were when the dialog was
        // built.
        playlists = PlaylistStore.queryPlaylists(context);

        // Both icons are tinted with the colour resolved for textColorPrimary.
        final int color = AppUtils.getThemeAttrValue(context, android.R.attr.textColorPrimary);
        addIcon = AppUtils.getTintedDrawable(context, DrawableRes.ve_add, color);
        playlistIcon = AppUtils.getTintedDrawable(context, DrawableRes.ve_playlist_mini, color);
    }

    @Override
    public int getTitleResId() {
        return StringRes.add_to_playlist;
    }

    @Override
    public String getMessageText() {
        return null;
    }

    @Override
    public void populateList(final ListView list) {
        // The header reuses the list_entry row layout with the add icon. As a header it takes
        // position 0, which moves every playlist to position 1 and up.
        final View view = LayoutInflater.from(getContext()).inflate(LayoutIds.list_entry, list, false);

        final TextView label = (TextView) view.findViewById(ViewIds.text);
        final ImageView icon = (ImageView) view.findViewById(ViewIds.image);

        label.setText(StringRes.new_playlist);
        icon.setImageDrawable(addIcon);

        list.addHeaderView(view);
        list.setAdapter(new PlaylistAdapter(getContext(), LayoutIds.list_entry, playlists));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The picker closes first on both paths.
                dismiss();
                if (position == 0) {
                    final TextInputDialog dialog = new TextInputDialog(getBaseContext2(), StringRes.new_playlist, getContext().getString(StringRes.playlist_message), getOwnerTag(PlaylistPickerDialog2.this));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(StringRes.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dlg, final int which) {
                                    final TextInputDialog dialog = (TextInputDialog) dlg;
                                    final String name = dialog.getInputText();
                                    // The typed name goes straight to CreatePlaylistTask with the
                                    // songs. This path never calls the SelectionCallback.
                                    new CreatePlaylistTask(getContext(), name, getSongs(PlaylistPickerDialog2.this)).executeOnExecutor(ThreadPools.EXECUTOR);
                                }
                            });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(StringRes.cancel),
                            (DialogInterface.OnClickListener) null);
                    dialog.show();
                } else {
                    // A ListView with a header accounts for it in getItemAtPosition, so position 1
                    // gives the first playlist. The null check skips positions that carry no item.
                    final Playlist playlist = (Playlist) parent.getItemAtPosition(position);
                    if (null != playlist) {
                        new AddToPlaylistTask(getContext(), playlist, getSongs(PlaylistPickerDialog2.this), new TaskCallback() {
                            @Override
                            public void onComplete() {
                                // The listener is read when the task completes, so a listener set
                                // or cleared after the click is the one used.
                                if (getListener(PlaylistPickerDialog2.this) != null) {
                                    getListener(PlaylistPickerDialog2.this).onSelected();
                                }
                            }
                        }).executeOnExecutor(ThreadPools.EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * Holds a row's icon and label so that bindView finds them without searching the row again.
     * Each setter returns the view it stores.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView label;

        public static ImageView getIcon(ViewHolder holder) {
            return holder.icon;
        }

        public static ImageView setIcon(ViewHolder holder, ImageView icon) {
            holder.icon = icon;
            return icon;
        }

        public static TextView getLabel(ViewHolder holder) {
            return holder.label;
        }

        public static TextView setLabel(ViewHolder holder, TextView label) {
            holder.label = label;
            return label;
        }
    }

    public class PlaylistAdapter extends InflatingArrayAdapter<Playlist> {

        public PlaylistAdapter(final Context context, final int layoutId, final List<Playlist> data) {
            super(context, layoutId, data);
        }

        @Override
        public View createItemView(final ViewGroup parent, final int layoutId) {
            // The holder is stored as the view's tag, and bindView casts it back, so every row
            // bound there must have been made here.
            final View view = super.createItemView(parent, layoutId);

            final ViewHolder holder = new ViewHolder();
            ViewHolder.setLabel(holder, (TextView) view.findViewById(ViewIds.text));
            ViewHolder.setIcon(holder, (ImageView) view.findViewById(ViewIds.image));

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Playlist playlist) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            ViewHolder.getIcon(holder).setImageDrawable(playlistIcon);
            // Every row gets the same playlist icon, and only the label follows playlist.name.
            ViewHolder.getLabel(holder).setText(playlist.name);
        }
    }

    public void setListener(SelectionCallback listener) {
        this.listener = listener;
    }

    /**
     * Static accessors that the anonymous listeners call with PlaylistPickerDialog2.this.
     */
    public static List<Song> getSongs(PlaylistPickerDialog2 dialog) {
        return dialog.songs;
    }

    public static SelectionCallback getListener(PlaylistPickerDialog2 dialog) {
        return dialog.listener;
    }

    public static Drawable getPlaylistIcon(PlaylistPickerDialog2 dialog) {
        return dialog.playlistIcon;
    }

    public static String getOwnerTag(PlaylistPickerDialog2 dialog) {
        return dialog.ownerTag;
    }

}
