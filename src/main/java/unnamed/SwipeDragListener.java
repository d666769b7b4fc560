package unnamed;

/**
 * The list side of a drag reorder driven by SwipeDragCallback.
 */
public interface SwipeDragListener {
    /**
     * Moves the row at adapter position from to to; false refuses the move.
     */
    boolean onItemMove(int from, int to);

    /**
     * Called when the dragged row is dropped.
     */
    void onDragEnd();
}
