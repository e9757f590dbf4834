package app.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import auth.AuthManager;
import dialogs.AddressSelectListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.road_events_provider.internal.RoadEventsLoader;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/** Job 28: a long press on the main screen's map reports a road event of the chosen type, and the map shows its marker. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoadEventsTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        Start.logIn(server, "79001112244");
        Start.selectService();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        RoadEventsManager.getInstance().setRequest(null);
        server.stop();
    }

    @Test
    public void longPressReportsAnEventThatTheMapShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoadEventsManager manager = RoadEventsManager.getInstance();
        Start.until(() -> manager.getEventTypes() != null && !manager.getEventTypes().isEmpty());

        View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180f, 300f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 180f, 300f, 0));
        AddressSelectListener dialog = (AddressSelectListener) activity.getSupportFragmentManager()
                .findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        assertNotNull(dialog);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView types = Start.find(dialog.getDialog().getWindow().getDecorView(), RecyclerView.class::isInstance);
        types.getChildAt(1).findViewById(R.id.root_view).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.until(() -> manager.getRequest() == null);

        List<JsonElement> stored = RoadEventsLoader.loadEvents(AuthManager.getInstance().getAccessToken(),
                VtmSelector.getInstance().getSelectedVtmKey());
        assertEquals(1, stored.size());
        assertEquals(manager.getEventTypes().get(1).getId(), stored.get(0).getAsJsonObject().get("type_id").getAsLong());

        MapView map = Start.find(activity.findViewById(R.id.main_activity_map_view_container), MapView.class::isInstance);
        Start.until(() -> map.getOverlays().stream()
                .anyMatch(o -> o instanceof Marker && "-105".equals(((Marker) o).getId())));
    }
}
