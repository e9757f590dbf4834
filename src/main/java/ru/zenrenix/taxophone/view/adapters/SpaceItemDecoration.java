/*
 * Adds a fixed gap to the right of every item in a RecyclerView, read once in pixels from a
 * dimension resource.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpaceItemDecoration(Context context, int spacingResId) {
        // The cast truncates, so a dimension of 12.75 px becomes 12.
        spacing = (int) context.getResources().getDimension(spacingResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(0, 0, spacing, 0);
    }
}
