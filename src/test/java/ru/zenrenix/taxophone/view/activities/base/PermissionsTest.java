package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import city.CityResolver;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * Permission requests: the main screen's "my location" button asks for location, and a refusal
 * tells the user how to allow it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PermissionsTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
        ReflectionHelpers.setStaticField(CityResolver.class, "instance", null); // the location asked for and got
    }

    @Test
    public void aRefusalTellsHowToAllowLocation() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001112255");
        ShadowActivity screen = shadowOf(main);
        String refused = main.getString(R.string.activity_permissions_location_never_ask_again, main.getString(R.string.app_name));

        Start.tap(main.findViewById(R.id.current_location_button_clickable));
        until(() -> screen.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        answer(main, request, PackageManager.PERMISSION_DENIED);
        until(() -> shows(main.getWindow().getDecorView(), refused));
    }

    /** Location allowed: with the address form in the panel, pulled up, "my location" stands just above it and takes a finger's tap. */
    @Test
    public void myLocationTakesATouchAboveThePanel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Start.mainScreen(server, "+79001112256");
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.frames(main);
        Start.drag(main.findViewById(R.id.draggable_container), 200); // the panel pulled up by its handle
        Start.frames(main);
        View button = main.findViewById(R.id.current_location_button_clickable);
        View panel = Start.find(main.findViewById(R.id.main_activity_view_container), v -> v.isShown() && v.getBackground() != null);
        View row = main.findViewById(R.id.bottom_container); // the bonuses row over the panel, where it shows
        int[] at = new int[2], top = new int[2];
        button.getLocationInWindow(at);
        (row.isShown() ? row : panel).getLocationInWindow(top);
        int gap = top[1] - at[1] - button.getHeight();
        assertTrue("the button's foot " + gap + " px above the panel", gap >= 0 && gap < 48);

        Start.tap(button);
        until(() -> CityResolver.getInstance().isLocationRequested());
    }

    /** The user answers the system's request, as the system hands the answer back to the screen. */
    private static void answer(MainActivity main, ShadowActivity.PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
