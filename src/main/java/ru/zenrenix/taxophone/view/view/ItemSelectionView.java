/*
 * Draws a sticky section header over the top of a RecyclerView as an item decoration. On each draw
 * pass it takes the first attached child, asks the listener which header position heads that
 * child's section, then inflates, binds, measures and lays out a new header view. It then looks
 * for the child under the header's bottom edge. If that child is itself a header, the current
 * header is drawn shifted up so it ends where that child starts; otherwise it is drawn at the top.
 * measureHeader stores the header height in a field that findHeaderUnder reads, so measuring must
 * come before the search.
 */
package ru.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSelectionView extends RecyclerView.ItemDecoration {

    private final ItemSelectionListener callbacks;
    /**
     * Written by measureHeader on every frame and read by findHeaderUnder in the same frame.
     */
    private int headerHeight;

    public ItemSelectionView(ItemSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    // Draws the header of the top item's section; the next header pushes it up when they meet
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // The first attached child is the topmost one in a vertical list; an empty list gives null
        // and nothing is drawn.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // A child that is being removed can report NO_POSITION; no header is drawn for that frame.
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int headerPosition = callbacks.getHeaderPositionFor(topChildPosition);
        // The header view is not cached: it is inflated and bound again on every draw pass.
        View currentHeader = createHeaderView(headerPosition, parent);
        measureHeader(parent, currentHeader);
        // After layout at the origin, the header's bottom equals its measured height.
        View childInContact = findHeaderUnder(parent, currentHeader.getBottom(), headerPosition);

        if (childInContact != null && callbacks.isHeader(parent.getChildAdapterPosition(childInContact))) {
            drawPinnedHeader(canvas, currentHeader, childInContact);
            return;
        }

        drawUnpinnedHeader(canvas, currentHeader);
    }

    private void drawUnpinnedHeader(Canvas c, View currentHeader) {
        int left = 0;
        int top = 0;

        c.save();
        c.translate(left, top);
        currentHeader.draw(c);
        c.restore();
    }

    private void measureHeader(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Width is fixed to the parent's width and height is unspecified, so the header keeps its
        // natural height; getChildMeasureSpec then removes the parent's padding and applies the
        // layout params set at inflation.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        // Laid out at the origin, so the draw methods place it only by translating the canvas.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        headerHeight = header.getMeasuredHeight();
    }

    // Returns the child spanning the given y coordinate; header children are extended to the header height
    private View findHeaderUnder(RecyclerView parent, int headerBottom, int headerPosition) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // A header child other than the current one counts as tall as the sticky header: with
            // headerHeight 48 and a 40-pixel child, 8 is added to its bottom.
            int bottomBorderOfNextHeader = headerPosition != parent.getChildAdapterPosition(child) && callbacks.isHeader(parent.getChildAdapterPosition(child)) ? headerHeight - child.getHeight() : 0;
            int childBottom = child.getTop() > 0 ? child.getBottom() + bottomBorderOfNextHeader : child.getBottom();

            // The first child whose span covers the header's bottom edge wins, with its top
            // inclusive and its bottom exclusive.
            if (childBottom > headerBottom && child.getTop() <= headerBottom) {
                return child;
            }
        }
        return null;
    }

    private View createHeaderView(int position, RecyclerView parent) {
        int layoutId = callbacks.getHeaderLayoutId(position);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        callbacks.bindHeaderView(header, position);
        return header;
    }

    private void drawPinnedHeader(Canvas canvas, View pinnedHeader, View childInContact) {
        int left = 0;
        int top;
        // With the next header's top at 30 and a 48-pixel header, top is -18, so 18 pixels of the
        // old header are pushed off screen.
        top = childInContact.getTop() - pinnedHeader.getHeight();

        canvas.save();
        canvas.translate(left, top);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * getHeaderPositionFor maps any adapter position to the position of its section header, which
     * is then passed to getHeaderLayoutId and bindHeaderView.
     */
    public interface ItemSelectionListener {
        boolean isHeader(int adapterPosition);

        int getHeaderLayoutId(int headerPosition);

        void bindHeaderView(View view, int headerPosition);

        int getHeaderPositionFor(int adapterPosition);
    }
}
