/*
 * Reserves and paints a horizontal divider below each list row except the adapter's last item.
 * getItemOffsets leaves a gap of the drawable's intrinsic height under a row, and onDraw paints
 * the drawable into that same gap, so both depend on isLast giving the same answer for a row.
 */
package recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable under every row but the last.
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public ItemDividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed reports NO_POSITION (-1), which matches here only when the item
        // count is 0.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isLast(view, parent, state)) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            // Adding translationY keeps the divider attached to a row while it animates: with
            // bottom 200 and translation -30 the divider starts at 170.
            int top = child.getBottom() + (int) child.getTranslationY();
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
