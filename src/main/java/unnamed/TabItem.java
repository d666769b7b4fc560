package unnamed;

/**
 * One library tab as the tab dialog edits it: id is the tab type (0 albums, 1 artists, 2 folders,
 * 3 genres, 4 songs, 5 smart playlists), checked whether it is shown.
 */
public class TabItem {
    public long id;
    public String title;
    public boolean checked;
}
