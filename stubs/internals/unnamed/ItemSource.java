// Stand-in for a paged adapter's internal item source type (no served library exposes it); its callers use no members.
package unnamed;

public interface ItemSource {
}
