/*
 * Adapter that builds each item on request as a SourceItem pointing at its position in the shared
 * ItemSource.
 */
package unnamed;

public final class PagedItemAdapter extends BaseItemAdapter {
  public final ItemSource source;

  public PagedItemAdapter(ItemSource source) {
    super(source, null);
    this.source = source;
  }

  @Override
  public final Object createItem(int position) {
    return new SourceItem(this.source, position);
  }
}
