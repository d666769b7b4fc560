package unnamed;

/**
 * A row that can be dragged; it is told when its drag starts and ends.
 */
public interface DragViewHolder {
    void onDragStart();

    void onDragEnd();
}
