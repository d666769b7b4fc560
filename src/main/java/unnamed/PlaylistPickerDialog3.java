/*
 * Shows a multi-select dialog that lists playlist entries with a checkbox each and hands the
 * chosen ones to the subclass through onPlaylistsChosen when the positive button is pressed. The
 * selection lives in selectedPlaylists, which the adapter reads when it binds each row. Every
 * change to it, whether a row tap or the neutral select-all toggle, is followed by
 * notifyDataSetChanged and updateButtons, so the checkboxes and button states stay in step. The
 * neutral button's real listener is attached in onShow, replacing the view's click handler, so
 * pressing it toggles the selection without dismissing the dialog.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArraySet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PlaylistPickerDialog3 extends TextListDialog {
    public final PlaylistAdapter adapter;
    public final Drawable icon3;
    public final List<PlaylistEntry> playlists;
    /**
     * A playlist is checked only while it is in this set. Membership depends on PlaylistEntry's
     * equals and hashCode.
     */
    public final Set<PlaylistEntry> selectedPlaylists = new ArraySet<>();

    public class PlaylistAdapter extends InflatingArrayAdapter<PlaylistEntry> {
        public final DateFormat dateFormat;
        public final boolean showArtwork;

        public PlaylistAdapter(Context context, List<PlaylistEntry> items) {
            super(context, LayoutIds.playlist_entry, items);
            // Read once per adapter. It decides whether createItemView tints the checkbox and the
            // third text line.
            this.showArtwork = ThemeUtils2.isCustomThemeEnabled(context);
            ContentResolver contentResolver = context.getContentResolver();
            this.dateFormat = createDateFormat(contentResolver);
        }

        @Override
        public void bindView(View view, Context context, PlaylistEntry item) {
            // Relies on the ViewHolder tag set in createItemView. A row view created any other way
            // would fail here.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.icon.setImageDrawable(icon3);
            holder.title.setText(item.name);
            holder.subtitle.setText(PluralStrings.songCountText(context.getResources(), item.songs.size()));
            // The third text line shows the entry's timestamp formatted as a date, not a playing
            // length.
            holder.duration.setText(this.dateFormat.format(new Date(item.timestamp)));
            holder.checkBox.setChecked(selectedPlaylists.contains(item));
        }

        /**
         * Prefers the system "date_format" setting. An unset, empty or invalid pattern falls back
         * to the locale's medium date style, which is the constant 2, DateFormat.MEDIUM.
         */
        public final DateFormat createDateFormat(ContentResolver contentResolver) {
            DateFormat dateFormat = null;
            String pattern = Settings.System.getString(contentResolver, "date_format");
            if (pattern != null && pattern.length() > 0) {
                try {
                    dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                } catch (Throwable t) {
                    Logger2.error("Error when generate date format with pattern: " + pattern);
                }
            }
            if (dateFormat == null) {
                return DateFormat.getDateInstance(2);
            }
            return dateFormat;
        }

        @Override
        public View createItemView(ViewGroup parent, int position) {
            // Caches the child views in a ViewHolder once per inflated row, so bindView can skip
            // findViewById.
            View view = super.createItemView(parent, position);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(ViewIds.text1);
            holder.subtitle = (TextView) view.findViewById(ViewIds.text2);
            holder.duration = (TextView) view.findViewById(ViewIds.text3);
            holder.icon = (ImageView) view.findViewById(ViewIds.image);
            holder.checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
            if (this.showArtwork) {
                ThemeTints.tintCheckBox(holder.checkBox);
                holder.duration.setTextColor(ThemeUtils2.getSecondaryColor(holder.duration.getContext()));
            }
            view.setTag(holder);
            return view;
        }
    }

    public static class ViewHolder {
        public CheckBox checkBox;
        public TextView duration;
        public ImageView icon;
        public TextView title;
        public TextView subtitle;

    }

    public abstract void onPlaylistsChosen(ArrayList<PlaylistEntry> arrayList);

    public PlaylistPickerDialog3(Context context, List<PlaylistEntry> playlists) {
        super(context);
        this.playlists = playlists;
        this.adapter = new PlaylistAdapter(getContext(), playlists);
        int tintColor = AppUtils.getThemeAttrValue(context, 16842806);
        this.icon3 = AppUtils.getTintedDrawable(context, DrawableRes.ve_playlist_mini, tintColor);
        // The positive button, -1, passes a copy of the selection, so later changes to the set
        // don't reach the receiver's list.
        setButton(-1, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlaylistPickerDialog3.this.onPlaylistsChosen(new ArrayList<>(PlaylistPickerDialog3.this.selectedPlaylists));
            }
        });
        // The neutral button, -3, gets a null listener here. Its real handler is set in onShow,
        // after the button view exists.
        setButton(-3, context.getText(StringRes.select_all), (DialogInterface.OnClickListener) null);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                PlaylistPickerDialog3.this.getButton(-3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the whole selection. With 3 playlists and 1 selected, a press
                        // selects all 3, and a second press clears them. Clearing first also drops
                        // any selected entries that are not in playlists.
                        if (PlaylistPickerDialog3.this.selectedPlaylists.size() == PlaylistPickerDialog3.this.playlists.size()) {
                            PlaylistPickerDialog3.this.selectedPlaylists.clear();
                        } else {
                            PlaylistPickerDialog3.this.selectedPlaylists.clear();
                            PlaylistPickerDialog3.this.selectedPlaylists.addAll(PlaylistPickerDialog3.this.playlists);
                        }
                        PlaylistPickerDialog3.this.adapter.notifyDataSetChanged();
                        PlaylistPickerDialog3.this.updateButtons();
                    }
                });
            }
        });
        // The negative button, -2, has no listener, so pressing it only dismisses the dialog.
        setButton(-2, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is built, so the first state refresh happens here
        // rather than in the constructor.
        updateButtons();
    }

    /**
     * OK is enabled only when something is selected, and the neutral button only when there are
     * playlists. The neutral label reads "select none" whenever every playlist is selected. With
     * zero playlists 0 equals 0, so it reads "select none" while disabled.
     */
    public final void updateButtons() {
        AppUtils.setButtonEnabledStyle(getButton(-1), !this.selectedPlaylists.isEmpty());
        AppUtils.setButtonEnabledStyle(getButton(-3), !this.playlists.isEmpty());
        getButton(-3).setText(this.selectedPlaylists.size() == this.playlists.size() ? StringRes.select_none : StringRes.select_all);
    }

    @Override
    public String getMessageText() {
        // Supplies the no-playlists message only when the list is empty; otherwise it returns
        // null.
        if (this.playlists.isEmpty()) {
            return getContext().getString(StringRes.no_playlists);
        }
        return null;
    }

    @Override
    public int getTitleResId() {
        return StringRes.restore;
    }

    @Override
    public void populateList(ListView listView) {
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PlaylistEntry item = (PlaylistEntry) parent.getItemAtPosition(position);
                // Skips positions with no entry, so a null item never reaches the set.
                if (item != null) {
                    if (PlaylistPickerDialog3.this.selectedPlaylists.contains(item)) {
                        PlaylistPickerDialog3.this.selectedPlaylists.remove(item);
                    } else {
                        PlaylistPickerDialog3.this.selectedPlaylists.add(item);
                    }
                    PlaylistPickerDialog3.this.adapter.notifyDataSetChanged();
                    PlaylistPickerDialog3.this.updateButtons();
                }
            }
        });
    }
}
