/*
 * Receives notice, per list id, of reaching a lower or upper bound.
 */
package unnamed;

public interface IntBoundsListener {

    void onLowerBound(int listId);

    void onUpperBound(int listId);
}
