/*
 * Shows the stored playlists as a checklist and hands the chosen subset to a subclass through
 * onPlaylistsChosen when OK is pressed. One shared set, selectedPlaylists, holds the selection;
 * row taps and the neutral select-all/none button change it, tell the adapter to redraw so each
 * row's checkbox mirrors the set, and call updateButtons to recompute which buttons are enabled
 * and what the neutral button says. The neutral button's real handler is attached in onShow, once
 * the button view can be fetched, and takes the place of the null listener given to setButton.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArraySet;

import dall.studio.Dall.Player.model.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PlaylistPickerDialog extends TextListDialog {
    /**
     * Loaded once at construction; the adapter shows this same list and the select-all logic
     * compares the set's size against it.
     */
    public final List<Playlist> playlists;
    /**
     * Current selection; bindView reads membership to tick each row, and since it is a set a
     * playlist can't be counted twice.
     */
    public final Set<Playlist> selectedPlaylists;
    /**
     * Playlist icon tinted once with the theme's primary text colour and shared by every row.
     */
    public final Drawable icon2;
    public final PlaylistAdapter adapter;

    public PlaylistPickerDialog(Context context) {
        super(context);
        int textColor = AppUtils.getThemeAttrValue(context, android.R.attr.textColorPrimary);
        playlists = PlaylistStore.queryPlaylists(context);
        selectedPlaylists = new ArraySet<>();
        adapter = new PlaylistAdapter(getContext(), playlists);
        icon2 = AppUtils.getTintedDrawable(context, DrawableRes.ve_playlist_mini, textColor);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passes a copy of the set, so the receiver's list is unaffected by later changes
                // to selectedPlaylists.
                onPlaylistsChosen(new ArrayList<>(selectedPlaylists));
            }
        });
        // Null listener here; the toggle is set on the button view in onShow below.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(StringRes.select_all), (DialogInterface.OnClickListener) null);
        setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // The neutral button toggles between selecting all and none
                getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Equal sizes mean everything is selected: with 3 playlists and 3 selected
                        // a tap clears the set, with 1 of 3 selected it refills it to all 3.
                        if (selectedPlaylists.size() == playlists.size()) {
                            selectedPlaylists.clear();
                        } else {
                            selectedPlaylists.clear();
                            selectedPlaylists.addAll(playlists);
                        }
                        // Redraws rows so checkboxes follow the set, then refreshes enablement and
                        // the label.
                        adapter.notifyDataSetChanged();
                        updateButtons();
                    }
                });
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
        setCanceledOnTouchOutside(true);
    }

    public abstract void onPlaylistsChosen(List<Playlist> selectedPlaylists);

    @Override
    public void onStart() {
        super.onStart();
        // Sets the button state before any tap: with an empty selection OK starts disabled.
        updateButtons();
    }

    public final void updateButtons() {
        // OK needs at least one selection and the neutral button needs at least one playlist.
        AppUtils.setButtonEnabledStyle(getButton(DialogInterface.BUTTON_POSITIVE), !selectedPlaylists.isEmpty());
        AppUtils.setButtonEnabledStyle(getButton(DialogInterface.BUTTON_NEUTRAL), !playlists.isEmpty());
        // The label reads select none whenever all are selected, which includes the empty case
        // where 0 selected equals 0 playlists.
        getButton(DialogInterface.BUTTON_NEUTRAL).setText(((selectedPlaylists.size() == playlists.size()) ? StringRes.select_none : StringRes.select_all));
    }

    @Override
    public String getMessageText() {
        // A message shows only when there are no playlists; otherwise null is returned.
        if (playlists.isEmpty()) {
            return getContext().getString(StringRes.no_playlists);
        }
        return null;
    }

    @Override
    public int getTitleResId() {
        return StringRes.backup;
    }

    @Override
    public void populateList(ListView listView) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions whose item is null are ignored; otherwise a tap toggles that playlist
                // in or out of the set.
                Playlist playlist = (Playlist) adapterView.getItemAtPosition(position);
                if (playlist != null) {
                    if (selectedPlaylists.contains(playlist)) {
                        selectedPlaylists.remove(playlist);
                    } else {
                        selectedPlaylists.add(playlist);
                    }
                    adapter.notifyDataSetChanged();
                    updateButtons();
                }
            }
        });
    }

    /**
     * Row adapter over the dialog's playlists: createItemView builds a row and its holder once,
     * and bindView fills it for each playlist.
     */
    public class PlaylistAdapter extends InflatingArrayAdapter<Playlist> {
        public boolean useTint;

        public PlaylistAdapter(Context context, List<Playlist> list) {
            super(context, LayoutIds.playlist_entry, list);
            // Decides, once per adapter, whether row checkboxes get the custom-theme tint.
            this.useTint = ThemeUtils2.isCustomThemeEnabled(context);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View convertView = super.createItemView(parent, viewType);
            PlaylistViewHolder holder = new PlaylistViewHolder();
            PlaylistViewHolder.setTitle(holder, ((TextView) convertView.findViewById(ViewIds.text1)));
            PlaylistViewHolder.setSubtitle(holder, ((TextView) convertView.findViewById(ViewIds.text2)));
            ((TextView) convertView.findViewById(ViewIds.text3)).setVisibility(8);
            PlaylistViewHolder.setIcon(holder, (ImageView) convertView.findViewById(ViewIds.image));
            PlaylistViewHolder.setCheckBox(holder, ((CheckBox) convertView.findViewById(ViewIds.checkbox)));
            if (this.useTint) {
                ThemeTints.tintCheckBox(PlaylistViewHolder.getCheckBox(holder));
            }
            // The holder rides in the view's tag, letting bindView reach the child views of
            // recycled rows without searching again.
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public void bindView(View view, Context context, Playlist playlist) {
            PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();
            PlaylistViewHolder.getIcon(holder).setImageDrawable(PlaylistPickerDialog.this.icon2);
            PlaylistViewHolder.getTitle(holder).setText(playlist.name);
            PlaylistViewHolder.getSubtitle(holder).setText(PluralStrings.songCountText(context.getResources(), playlist.songCount));
            // Checked state comes from the set on every bind, so a recycled row never keeps a
            // previous playlist's tick.
            PlaylistViewHolder.getCheckBox(holder).setChecked(selectedPlaylists.contains(playlist));
        }
    }

    /**
     * Holds one row's child views; each static setter stores its argument on the holder and
     * returns that same argument.
     */
    public class PlaylistViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView subtitle;
        public TextView title;

        public static TextView getTitle(PlaylistViewHolder holder) {
            return holder.title;
        }

        public static TextView setTitle(PlaylistViewHolder holder, TextView title) {
            holder.title = title;
            return title;
        }

        public static TextView getSubtitle(PlaylistViewHolder holder) {
            return holder.subtitle;
        }

        public static TextView setSubtitle(PlaylistViewHolder holder, TextView subtitle) {
            holder.subtitle = subtitle;
            return subtitle;
        }

        public static ImageView getIcon(PlaylistViewHolder holder) {
            return holder.icon;
        }

        public static ImageView setIcon(PlaylistViewHolder holder, ImageView icon) {
            holder.icon = icon;
            return icon;
        }

        public static CheckBox getCheckBox(PlaylistViewHolder holder) {
            return holder.checkBox;
        }

        public static CheckBox setCheckBox(PlaylistViewHolder holder, CheckBox checkBox) {
            holder.checkBox = checkBox;
            return checkBox;
        }
    }
}
