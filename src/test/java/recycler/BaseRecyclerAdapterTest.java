/*
 * Checks BaseRecyclerAdapter's item click wiring through an anonymous subclass with three items,
 * whose bind step calls bindItemView. A click on a row bound at position 2 reports 2 to the
 * listener. Once the listener is cleared, further clicks report nothing.
 */
package recycler;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BaseRecyclerAdapterTest {

    @Test
    public void aClickOnABoundRowReportsItsPosition() {
        BaseRecyclerAdapter adapter = new BaseRecyclerAdapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The position passed to bindItemView is the one a later click on this row
                // reports.
                bindItemView(holder.itemView, position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(clicked::add);

        // The holder is created and bound by hand, without any layout pass, so only the adapter's
        // own click wiring is tested.
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 2);
        holder.itemView.performClick();
        // With the listener set to null, the second click adds nothing to the list and does not
        // throw.
        adapter.setOnItemClickListener(null);
        holder.itemView.performClick();

        assertEquals(List.of(2), clicked);
    }
}
