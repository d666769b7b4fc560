// Stand-in for the cast internal client listener that the refresh runnable tells about a new index (zz-named in cast
// 18.1.0); members its callers use.
package unnamed;

public interface PlaylistItem {
    void update(int index);
}
