/*
 * Mutable holder for an active flag, a count and a maxCount, with nothing enforcing a relation
 * between them.
 */
package unnamed;

public class StateHolder {
    public boolean active;
    public int count;
    public int maxCount;
}
