// Stand-in for a paged adapter's internal item, one position of an ItemSource (no served library exposes it);
// members its callers use.
package unnamed;

public class SourceItem {
    public final ItemSource source;
    public final int position;

    public SourceItem(ItemSource source, int position) {
        this.source = source;
        this.position = position;
    }
}
