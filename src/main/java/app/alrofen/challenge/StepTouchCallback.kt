/*
 * Lets the user long-press a step row and drag it up or down, passing each move to
 * StepAdapter.moveStep. No swipe direction is given, so rows are never swiped.
 */
package app.alrofen.challenge

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class StepTouchCallback(private val stepAdapter: StepAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        stepAdapter.moveStep(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move took effect, so dragging continues from
        // the new position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Long-press on a row starts a drag.
     */
    override fun isLongPressDragEnabled() = true
    override fun isItemViewSwipeEnabled() = true

}
