package unnamed;

import java.util.List;

/**
 * A playlist backup file: the name, its song paths in order and the file's time.
 */
public class PlaylistEntry {
    public String name;
    public List<String> songs;
    public long timestamp;
}
