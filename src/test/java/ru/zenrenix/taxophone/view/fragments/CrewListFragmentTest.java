package ru.zenrenix.taxophone.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.crews.CrewsManager;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import server.TaxiServer;

/**
 * The crew list's pages, as the order screen's sheet holds them, kept by a screen the system recreates (a narrow
 * host: no run as a user recreates the order screen here).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrewListFragmentTest {
    private TaxiServer server;

    /** A screen that holds the crew pages and counts the rows picked on them. */
    public static class HostActivity extends AppCompatActivity {
        final AtomicInteger picked = new AtomicInteger();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(R.style.TaxophoneTheme);
            super.onCreate(savedInstanceState);
            SelectCrewPagerView pages = new SelectCrewPagerView(this, null);
            pages.setListener(new SelectCrewPagerView.PageEventListener() {
                @Override public void onTabSelected(Integer orderType) {}
                @Override public void onListStateChanged(boolean isTop, boolean isEmpty) {}
                @Override public void onListAction() { picked.incrementAndGet(); }
                @Override public void onListActiveChanged(boolean isItTab) {}
            });
            setContentView(pages);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        Start.dropOrders();
        OrderProvider.getInstance().setSelectedCrew(null); // the crew the test picked
        CrewsManager.getInstance().setLoading(false);
        server.stop();
    }

    /** Recreated by the system, the nearest crews' page still lists the crews, and a crew picked on it is told. */
    @Test
    public void aRecreatedPageListsItsCrewsAndTellsAPick() throws Exception {
        Start.mainScreen(server, "+79001110147");
        Start.until(() -> CrewsManager.getInstance().hasCrews());
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View page = host.get().findViewById(R.id.pager);
        assertNull("the empty state", Start.find(page, v -> v.getId() == R.id.no_available_crews_message && v.isShown()));
        RecyclerView list = (RecyclerView) Start.find(page, v -> v.getId() == R.id.available_crews_recycler_view && v.isShown());
        assertEquals(CrewsManager.getInstance().getNearestCrews().size(), list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        Start.tap(row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.get().picked.get() > 0);
    }
}
