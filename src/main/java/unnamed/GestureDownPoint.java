package unnamed;

/**
 * A point whose coordinates are NaN until set.
 */
public class GestureDownPoint {
    /**
     * NaN means "not set". Test it with Float.isNaN, because NaN == NaN is false.
     */
    public float downX = Float.NaN;
    public float downY = Float.NaN;
}
