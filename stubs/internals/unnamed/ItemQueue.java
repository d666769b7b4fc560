// Stand-in for the cast framework media queue's internal state (com.google.android.gms.cast.framework.media.MediaQueue
// keeps it package-private); members its callers use.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ItemQueue {
    /** Ids of items the cache dropped for size, in the order it dropped them. */
    public final List<Integer> evictedItemIds = new ArrayList<>();
}
