/*
 * Builds CustomTabLayout directly from the application context with no attributes and drives it
 * under Robolectric. One test clicks the tab titles and checks the indices the listener receives
 * and the final selection. The other sets titles twice, the second time with too few, and checks
 * that updateView still shows the first pair.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class CustomTabLayoutTest {

    @Test
    public void tapOnATabSelectsItAndTellsTheListener() {
        CustomTabLayout tabs = new CustomTabLayout(RuntimeEnvironment.getApplication(), null);
        List<Integer> selected = new ArrayList<>();
        // The listener appends each reported index, so the list keeps the order of the clicks.
        tabs.setListener(selected::add);

        tabs.findViewById(R.id.tab_title_1).performClick();
        tabs.findViewById(R.id.tab_title_0).performClick();

        // Tab 1 clicked, then tab 0, gives [1, 0], and the selection ends on the last click.
        assertEquals(List.of(1, 0), selected);
        assertEquals(0, tabs.getSelectedTabIndex());
    }

    @Test
    public void titlesShowOnUpdateAndShortArraysAreIgnored() {
        CustomTabLayout tabs = new CustomTabLayout(RuntimeEnvironment.getApplication(), null);
        tabs.setTabTitles(new String[]{"All", "Cancelled"});
        // Has only one element, so the earlier two titles are expected to survive it.
        tabs.setTabTitles(new String[]{"Only one"});
        // Writes the kept titles into the title views that the assertions read.
        tabs.updateView();

        assertEquals("All", ((TextView) tabs.findViewById(R.id.tab_title_0)).getText().toString());
        assertEquals("Cancelled", ((TextView) tabs.findViewById(R.id.tab_title_1)).getText().toString());
    }
}
