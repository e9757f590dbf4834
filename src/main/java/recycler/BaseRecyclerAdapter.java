package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter base of the app's lists: passes a click on an item's view to one listener with the item's
 * position.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface CrewClickListener extends ItemClickListener {
    }

    private ItemClickListener itemClickListener;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setClickListener(CrewClickListener listener) {
        setOnItemClickListener(listener);
    }

    /**
     * A click on view reports position to the listener set at the time of the click.
     */
    public void bindItemView(View view, int position) {
        view.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    public void dispatchItemClick(View view, int position) {
        bindItemView(view, position);
    }
}
