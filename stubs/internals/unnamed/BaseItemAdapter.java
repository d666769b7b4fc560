// Stand-in for a paged adapter's internal base class (no served library exposes it); members its callers use.
package unnamed;

public abstract class BaseItemAdapter {
    public final ItemSource itemSource;
    public final Object extra;

    public BaseItemAdapter(ItemSource itemSource, Object extra) {
        this.itemSource = itemSource;
        this.extra = extra;
    }

    /** Builds the item shown at a position. */
    public abstract Object createItem(int position);
}
