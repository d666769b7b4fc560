/*
 * ItemTouchHelper callback that allows vertical drag-reordering only for DragViewHolder rows and
 * turns off swiping and long-press dragging. Moves between rows of the same view type are reported
 * to SwipeDragListener.onItemMove. The holder is told when its drag starts and ends, and the
 * listener is told whenever a view is cleared.
 */
package unnamed;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    public final SwipeDragListener listener;

    public SwipeDragCallback(SwipeDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Because long-press dragging is off, a drag begins only when code calls
        // ItemTouchHelper.startDrag for a holder.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int drag = 0;
        if ((viewHolder instanceof DragViewHolder)) {
            // up | down
            drag = 3;
        }
        // Swipe flags are 0, so no row can be swiped. Rows that are not DragViewHolder also get 0
        // drag flags and cannot be picked up.
        return makeMovementFlags(drag, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A move is accepted only when source and target have the same view type; the listener then
        // gets both adapter positions.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied, so the listener is expected
        // to reorder its data for the two positions.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // actionState 0 is ItemTouchHelper.ACTION_STATE_IDLE, so any non-idle selection of a
        // DragViewHolder calls onDragStart before the default handling.
        if (actionState != 0 && (viewHolder instanceof DragViewHolder)) {
            ((DragViewHolder) viewHolder).onDragStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // onDragEnd of the listener runs for every holder, including ones that are not DragViewHolder.
        super.clearView(recyclerView, viewHolder);
        if ((viewHolder instanceof DragViewHolder)) {
            ((DragViewHolder) viewHolder).onDragEnd();
        }
        this.listener.onDragEnd();
    }
}
