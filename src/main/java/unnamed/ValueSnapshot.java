/*
 * Holds five mutable long values with no behaviour of its own.
 */
package unnamed;

public final class ValueSnapshot {
    public long valueA;
    public long valueB;
    public long valueC;

    public long valueD;
    public long valueE;
}
