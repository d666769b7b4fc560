/*
 * Fills a song row and wires its listeners. Colours and the tinted play and pause icons are
 * resolved once in the constructor and reused on every bind. bindSong builds a SongMenu whose
 * callbacks route back to overridable hooks here, then sets the selection foreground, icon,
 * ripple, texts and listeners. When a SelectionActionMode is present, a row long click always
 * toggles selection, and a tap toggles it only during action mode. Without one, taps play from
 * getSongList and long clicks open the menu.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

/**
 * Binds one Song to a PlayerItemHolder row: icon, highlight, texts, overflow menu and click
 * handlers. Subclasses supply the song list, the current-song check and the playing state.
 */
public abstract class SongRowBinder {

    public final int accentColor;
    public final Drawable pauseIcon;
    public final int secondaryTextColor;
    public final Drawable playIcon;
    public final Context context;
    public final SelectionActionMode playbackController;
    public final int selectedBackground;

    /**
     * playbackController may be null. In that case no selection foreground is drawn, and the row
     * falls back to the menu and a plain SongListClickListener.
     */
    public SongRowBinder(Context context, SelectionActionMode playbackController) {
        this.context = context;
        this.playbackController = playbackController;
        // In auto mode the accent color comes from ThemeUtils2 instead of the theme, so the pause
        // icon and the overflow tint follow it.
        if (ThemeUtils2.isCustomThemeEnabled(context)) {
            accentColor = ThemeUtils2.getAccentColor(context);
        } else {
            accentColor = AppUtils.getThemeAttrValue(context, AttrIds.colorAccent);
        }
        secondaryTextColor = AppUtils.getThemeAttrValue(context, android.R.attr.textColorSecondary);
        // The pause icon uses the accent colour and the play icon the secondary text colour, so a
        // playing row stands out.
        pauseIcon = AppUtils.getTintedDrawable(context, DrawableIds.ve_pause, accentColor);
        playIcon = AppUtils.getTintedDrawable(context, DrawableIds.ve_play, secondaryTextColor);
        // This stores a drawable resource id, which is resolved on each bind that needs it.
        selectedBackground = ThemeUtils.isLightTheme(context) ? DrawableIds.selected_light : DrawableIds.selected_dark;
    }

    public void bindSong(PlayerItemHolder holder, Song song){
        // Bad input is logged rather than thrown. The row keeps whatever content and listeners an
        // earlier bind left on it.
        if (holder == null || song == null){
            Logger2.logError(new IllegalStateException("Error when binding song[" +
                    (song == null? "null":"nonNull") +
                    "] to holder[" +
                    (holder!= null?"nonNull":"null") + "]"));

            return;
        }
        // Each menu callback forwards to the matching hook of this class.
        SongMenu menu = new SongMenu(context, song, holder.actionButton) {
            @Override
            public void onPlaylistAdded() {
                SongRowBinder.this.onPlaylistAdded();
            }

            @Override
            public void onSongRemoved(Song song) {
                SongRowBinder.this.onSongRemoved(song);
            }

            @Override
            public void onDeleteStarted() {
                SongRowBinder.this.onDeleteStarted();
            }

            @Override
            public void prepareMenu(Menu menu1) {
                SongRowBinder.this.onPrepareMenu(menu1);
            }

            @Override
            public boolean canAddToQueue() {
                return SongRowBinder.this.canAddToQueue();
            }

            @Override
            public boolean canShowAlbum() {
                return SongRowBinder.this.canShowAlbum();
            }

            @Override
            public boolean canShowArtist() {
                return SongRowBinder.this.canShowArtist();
            }

            @Override
            public boolean canDelete() {
                return SongRowBinder.this.canDelete();
            }

            @Override
            public boolean canEditTag() {
                return SongRowBinder.this.canEditTag();
            }

            @Override
            public boolean canPlayNext() {
                return SongRowBinder.this.canPlayNext();
            }

            @Override
            public void onUnhandledMenuItem(MenuItem item) {
                SongRowBinder.this.onMenuItemSelected(item, song);
            }

            // The menu's isSongPlaying question is answered by canOpenMenu, which returns false
            // unless a subclass overrides it.
            @Override
            public boolean isSongPlaying(Song song) {
                return SongRowBinder.this.canOpenMenu(song);
            }
        };
        // One SongMenu object serves as the action button's click and long-click listener, and as
        // the row's fallback long-click handler.
        View.OnLongClickListener longClick = menu;
        // The foreground is cleared explicitly so that a holder bound earlier to a selected song
        // loses its highlight.
        if (holder.frame != null && playbackController != null) {
            if (playbackController.isSelected(song)) {
              holder.frame.setForeground(AppUtils.getDrawable(context, selectedBackground));
            }else {
                holder.frame.setForeground(null);
            }
        }
        // The pause icon needs both the song check and running playback. The ripple
        // background needs only the song check.
        boolean isSongPlaying = isSongSelected(song);
        if (isPlaying() && isSongPlaying){
            holder.icon.setImageDrawable(pauseIcon);
        }else {
            holder.icon.setImageDrawable(playIcon);
        }
        if (isSongPlaying) {
            holder.ripple.setBackgroundResource(DrawableIds.selected_active);
        }else {
            // Colour 0 is fully transparent; it clears a ripple background left by an earlier
            // bind.
            holder.ripple.setBackgroundColor(0);
        }
        holder.titleText.setText(song.title);
        // The literal artist "<unknown>" is shown as the localized unknown-artist string.
        holder.subtitleText.setText("<unknown>".equals(song.artist) ? context.getString(StringIds.unknown_artist) : song.artist);
        holder.detailText.setText(AppUtils.formatDuration(song.duration));
        TintTouchListener.applyTint(holder.actionButton, AppUtils.getDrawable(context, DrawableIds.ic_more_24dp),
                secondaryTextColor, accentColor, true);
        holder.actionButton.setOnLongClickListener(longClick);
        holder.actionButton.setOnClickListener(menu);
        View.OnLongClickListener clickLong = toggleSelection(song);
        // With a controller, toggling selection replaces the menu on a row long click.
        holder.ripple.setOnLongClickListener(clickLong != null? clickLong:longClick);
        View.OnClickListener clickListener = createClickListener(song);
        // With a null listener, a tap plays from getSongList through a plain
        // SongListClickListener.
        holder.ripple.setOnClickListener(clickListener == null? new SongListClickListener(song, getSongList()):clickListener);
    }

    /**
     * Returns null without a controller, and subclasses may override it to return null as well;
     * either way bindSong falls back to the default listener.
     */
    public View.OnClickListener createClickListener(Song song) {
        return playbackController != null? new SongClickListener(song, getSongList(), playbackController): null;
    }

    public static class SongClickListener extends SongListClickListener {

        public final SelectionActionMode controller;

        public SongClickListener(Song song, List<Song> list, SelectionActionMode controller) {
            super(song, list);
            this.controller = controller;
        }

        @Override
        public void onClick(View v) {
            // During action mode a tap adds or removes the song from the selection; otherwise the
            // inherited click behaviour runs.
            if (controller.isActionModeActive()) {
                if (controller.isSelected(song)) {
                    controller.removeSong(song);
                }else {
                    controller.selectSong(song);
                }
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Builds the listener, and selection toggles only when it fires. Without a controller it
     * returns null, so bindSong uses the menu instead.
     */
    public View.OnLongClickListener toggleSelection(Song song) {
        return playbackController != null? new SongLongClickListener(song, playbackController) : null;
    }

    public static class SongLongClickListener implements View.OnLongClickListener{

        public final Song song;
        public final SelectionActionMode controller;

        public SongLongClickListener(Song song, SelectionActionMode controller) {
            this.song = song;
            this.controller = controller;
        }

        @Override
        public boolean onLongClick(View v) {
            if (controller.isSelected(song)) {
                controller.removeSong(song);
            }else {
                controller.selectSong(song);
            }
            // Returning true consumes the long click.
            return true;
        }
    }

    /**
     * Called during each bind to build the row's click listener.
     */
    public abstract List<Song> getSongList();

    public abstract void onSongRemoved(Song song);

    public void onPlaylistAdded(){
        
    }

    /**
     * Decides the ripple highlight on its own, and the pause icon together with isPlaying.
     */
    public abstract boolean isSongSelected(Song song);

    public void onDeleteStarted(){

    }

    public void onPrepareMenu(Menu menu){

    }

    public boolean canAddToQueue() {
        return true;
    }

    public boolean canShowAlbum() {
        return true;
    }

    public boolean canShowArtist() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    public boolean canEditTag() {
        return true;
    }

    public boolean canPlayNext() {
        return true;
    }

    /**
     * Combined with isSongSelected: a selected song shows the play icon while nothing is playing.
     */
    public abstract boolean isPlaying();

    public void onMenuItemSelected(MenuItem item, Song song){

    }
    /**
     * With this default, the menu's isSongPlaying check is false for every song.
     */
    public boolean canOpenMenu(Song song) {
        return false;
    }
}
