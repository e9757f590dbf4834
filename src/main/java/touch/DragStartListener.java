package touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user grabs a row's drag handle.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
