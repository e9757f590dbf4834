/*
 * Drives a real long-press gesture through the main screen's window and goes through the
 * road-event dialog. It then checks the report twice: once in the server's stored events and once
 * as a marker on the map. The manager is a singleton, so its request is reset after the test, and
 * the server is stopped.
 */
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

/** From the start, a finger's long press on the main screen's map reports a road event of the chosen type, and the map shows its marker. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoadEventsTest {
    /**
     * The qualifiers give a 360dp-wide screen at xhdpi, which is 720 pixels, so x = 360 in the
     * touch events is the middle of the window.
     */
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        // Clears the singleton's pending request, so the next test starts without it.
        RoadEventsManager.getInstance().setRequest(null);
        server.stop();
    }

    @Test
    public void longPressReportsAnEventThatTheMapShows() throws Exception {
        MainActivity activity = Start.mainScreen(server, "+79001112244");
        RoadEventsManager manager = RoadEventsManager.getInstance();
        // The dialog lists the event types, so the test waits until they have arrived from the
        // server.
        Start.until(() -> manager.getEventTypes() != null && !manager.getEventTypes().isEmpty());

        // a finger held on the map above the panel, through the window
        View window = activity.getWindow().getDecorView();
        // Down and up share one down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360f, 400f, 0));
        // Runs the main looper 100 ms past the long-press timeout, so the long press fires before
        // the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 360f, 400f, 0));
        AddressSelectListener dialog = (AddressSelectListener) activity.getSupportFragmentManager()
                .findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        // The long press must have opened the creation dialog, found by its fragment tag.
        assertNotNull(dialog);
        // Lets the dialog lay out its list before its rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView types = Start.find(dialog.getDialog().getWindow().getDecorView(), RecyclerView.class::isInstance);
        // The second row is chosen, and index 1 of the manager's types is compared against it
        // below.
        Start.tap(types.getChildAt(1).findViewById(R.id.root_view));
        Start.tap(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Once the manager's request is cleared, the report has finished.
        Start.until(() -> manager.getRequest() == null);

        // Reads back what the server stored, with the user's token and the selected key.
        List<JsonElement> stored = RoadEventsLoader.loadEvents(AuthManager.getInstance().getAccessToken(),
                VtmSelector.getInstance().getSelectedVtmKey());
        assertEquals(1, stored.size());
        assertEquals(manager.getEventTypes().get(1).getId(), stored.get(0).getAsJsonObject().get("type_id").getAsLong());

        MapView map = Start.find(activity.findViewById(R.id.main_activity_map_view_container), MapView.class::isInstance);
        // Polls the map's overlays until a marker with this id is among them.
        Start.until(() -> map.getOverlays().stream()
                .anyMatch(o -> o instanceof Marker && "-105".equals(((Marker) o).getId())));
    }
}
