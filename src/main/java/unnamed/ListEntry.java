/*
 * Base for list entries with a required title, a subtitle that defaults to null, and a
 * SortableItem factory.
 */
package unnamed;

public abstract class ListEntry {
    public abstract String getTitle();

    public String getSubtitle() {
        return null;
    }

    public abstract SortableItem createFor(CharsetDetector charsetDetector);
}
