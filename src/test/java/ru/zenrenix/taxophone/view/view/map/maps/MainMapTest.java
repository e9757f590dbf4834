package ru.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.crews.CrewsManager;
import app.location.MapSettings;
import config.GeoConfig;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

/** Job 29: the main screen's map, as the factory picks it, shows the pin and the crews nearby. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "config.")
public class MainMapTest {
    private TaxiServer server;

    /** The map kind as a build of that kind sets it (GeoConfig's PROVIDER_INDEX). */
    @Implements(GeoConfig.class)
    public static class BuildProvider {
        static MapSettings.MapProvider provider;

        @Implementation
        protected static int getProviderIndex() {
            return provider.ordinal();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
        BuildProvider.provider = null;
    }

    @Test
    public void mapShowsPinAndCrews() throws Exception {
        tilesShowPinAndCrews();
    }

    @Test
    @Config(shadows = BuildProvider.class)
    public void dgisRasterMapShowsPinAndCrews() throws Exception {
        BuildProvider.provider = MapSettings.MapProvider.DOUBLE_GIS;
        tilesShowPinAndCrews();
    }

    private void tilesShowPinAndCrews() throws Exception {
        MainActivity activity = Start.mainScreen(server, "+79001110048");
        ViewGroup container = activity.findViewById(R.id.main_activity_map_view_container);
        TaxiMapView map = (TaxiMapView) container.getChildAt(0);
        Start.until(() -> map.mapView != null && countMarkers(map.mapView) > 0);
        MapView tiles = map.mapView;

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_position_pin).getVisibility());
        assertTrue(CrewsManager.getInstance().getCrews().size() > 0);
        assertTrue(countMarkers(tiles) >= CrewsManager.getInstance().getCrews().size());
    }

    @Test
    @Config(shadows = BuildProvider.class)
    public void yandexMapShowsPinAndCrews() throws Exception {
        BuildProvider.provider = MapSettings.MapProvider.YANDEX;
        MainActivity activity = Start.mainScreen(server, "+79001110049");
        YandexMapView map = (YandexMapView) ((ViewGroup) activity.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "markersLayer"), "objects");
        Start.until(() -> markers.size() > 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_position_pin).getVisibility());
        assertTrue(markers.size() >= CrewsManager.getInstance().getCrews().size());
    }

    private static int countMarkers(MapView map) {
        return (int) map.getOverlays().stream().filter(o -> o instanceof Marker).count();
    }
}
