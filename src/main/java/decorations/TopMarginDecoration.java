package decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of the given height above every row but the first.
 */
public class TopMarginDecoration extends RecyclerView.ItemDecoration {

    private final int marginTop;

    public TopMarginDecoration(int marginTop) {
        this.marginTop = marginTop;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = marginTop;
        }
    }
}
