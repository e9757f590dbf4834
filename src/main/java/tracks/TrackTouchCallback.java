/*
 * Passes a dragged stop's moves to the adapter and tells the row itself when it is picked up and
 * put down. ItemTouchHelper calls these methods during a gesture: getMovementFlags permits
 * vertical drags only, onMove reports each step as a pair of adapter positions, onSelectedChanged
 * marks the start of a drag and clearView marks its end. Long-press dragging is turned off, so a
 * drag starts only when the helper is told to start one.
 */
package tracks;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import touch.TrackAdapterCallbacks;
import touch.TrackViewHolderCallbacks;

/**
 * Moves stops of the route up and down by dragging their handle; nothing is swiped. The adapter
 * decides which moves are allowed for the display type.
 */
public class TrackTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every step of a drag as from and to adapter positions.
     */
    private final TrackAdapterCallbacks adapter;
    private MenuTrackListView.DisplayType displayType = MenuTrackListView.DisplayType.UNCREATED_ORDER;

    public TrackTouchCallback(TrackAdapterCallbacks adapter) {
        this.adapter = adapter;
    }

    public void setDisplayType(MenuTrackListView.DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // drags start from the handle only
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are UP and DOWN and swipe flags are 0, so a row at position 2 can only be
        // moved to 1 or 3 at each step.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onStopMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move happened, so the drag continues from
        // the target's position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onStopRemoved(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag is handled here: when the gesture ends the helper passes the
        // idle state with no view holder, so the end is reported from clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof TrackViewHolderCallbacks) {
            ((TrackViewHolderCallbacks) viewHolder).onDragStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The helper first resets the row's view, and only then is the row told that the drag has
        // ended.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof TrackViewHolderCallbacks) {
            ((TrackViewHolderCallbacks) viewHolder).onDragEnd();
        }
    }
}
