/*
 * Draws the header decoration over a real RecyclerView of eight 100 px rows, with rows 0 and 4
 * marked as headers. The listener records each header position it is asked to bind. The test lays
 * the list out, draws once, scrolls, lays it out again and draws again. After each draw it checks
 * the last header bound against the section of the top visible row.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;

/** The chat's pinned date header: the header of the section that holds the top visible message. */
@RunWith(RobolectricTestRunner.class)
public class ItemSelectionViewTest {

    /** Rows 0 and 4 are date headers, the others messages. */
    private static final boolean[] HEADERS = {true, false, false, false, true, false, false, false};

    /**
     * Each header position passed to bindHeaderView, in order. The tests read only the last entry.
     */
    private final List<Integer> boundHeaders = new ArrayList<>();

    private final ItemSelectionView.ItemSelectionListener sections = new ItemSelectionView.ItemSelectionListener() {
        @Override
        public boolean isHeader(int adapterPosition) {
            return HEADERS[adapterPosition];
        }

        @Override
        public int getHeaderLayoutId(int headerPosition) {
            return R.layout.chat_list_item_header;
        }

        @Override
        public void bindHeaderView(View view, int headerPosition) {
            boundHeaders.add(headerPosition);
        }

        @Override
        public int getHeaderPositionFor(int adapterPosition) {
            // Walks back from the row to the nearest header row, and stops at 0 whether or not row
            // 0 is a header. For example, 3 gives 0 and 5 gives 4.
            int position = adapterPosition;
            while (position > 0 && !HEADERS[position]) {
                position--;
            }
            return position;
        }
    };

    @After
    public void closeScreens() {
        // Closes any screens left open, so later tests start clean.
        Start.closeScreens();
    }

    @Test
    public void pinsTheHeaderOfTheTopItemsSection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RowsAdapter());
        // A 400 by 300 list with 100 px rows fits rows 0 to 2. Measure and layout are called
        // directly so the rows are placed before the decoration draws.
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 300));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 300);

        ItemSelectionView decoration = new ItemSelectionView(sections);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));

        decoration.onDrawOver(canvas, list, new RecyclerView.State());
        // The top row is 0, which is a header itself, so the last header bound is 0.
        assertEquals(Integer.valueOf(0), boundHeaders.get(boundHeaders.size() - 1));

        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(5, 0);
        // The scroll takes effect only at the next layout, hence a second measure and layout. Row
        // 5 then sits at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 300);
        decoration.onDrawOver(canvas, list, new RecyclerView.State());
        // getHeaderPositionFor(5) steps from 5 to 4, which is a header, so 4 is the last header
        // bound.
        assertEquals(Integer.valueOf(4), boundHeaders.get(boundHeaders.size() - 1));
    }

    private static class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // The fixed 100 px row height is what the row counts above depend on.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(String.valueOf(position));
        }

        @Override
        public int getItemCount() {
            // One row per HEADERS entry keeps the adapter positions in line with the listener's
            // lookups.
            return HEADERS.length;
        }
    }
}
