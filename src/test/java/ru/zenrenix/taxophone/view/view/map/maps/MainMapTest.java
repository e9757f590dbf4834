package ru.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crews.CrewsManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import app.location.MapSettings;
import ordertime.TimeProvider;
import ru.alneria.sdk.DGis;
import ru.alneria.sdk.map.MapObjectManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/** The main screen's map, as the factory picks it, shows the pin and the crews nearby. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMapTest {
    private TaxiServer server;

    /** Sets the map kind as a build of that kind does (GeoConfig's PROVIDER_INDEX, which the app reads through MapSettings). */
    private static void buildProvider(MapSettings.MapProvider provider) {
        ReflectionHelpers.setStaticField(MapSettings.class, "instance", new MapSettings() {
            @Override
            public MapProvider getProvider() {
                return provider;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
        ReflectionHelpers.setStaticField(MapSettings.class, "instance", null);
        ReflectionHelpers.setField(DGis.INSTANCE, "sdkContext", null);
        OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
    }

    @Test
    public void mapShowsPinAndCrews() throws Exception {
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
        // crews stand around the pin, the nearest within the map's view, not at 0,0 where the blank departure before any
        // address lies
        MapGeoPosition corner = map.screenToGeoPosition(0, 0), opposite = map.screenToGeoPosition(map.getWidth(), map.getHeight());
        assertTrue(((List<?>) CrewsManager.getInstance().getCrews()).stream().map(CrewInfo.class::cast).anyMatch(crew ->
                crew.getLatitude() < corner.getLatitude() && crew.getLatitude() > opposite.getLatitude()
                        && crew.getLongitude() > corner.getLongitude() && crew.getLongitude() < opposite.getLongitude()));
        // The map leaves room below for the panel once the menu has measured its parts.
        Start.until(() -> map.getBottomPadding() > 0);
        // and before the user did anything, with no departure yet, the panel tells of no place outside the service area
        assertFalse(Start.shows(activity.getWindow().getDecorView(), activity.getString(R.string.not_in_radius_of_taxi)));
    }

    /** A destination picked from the search: before the order, the map draws the ride's preliminary route to it. */
    @Test
    public void mapShowsThePreliminaryRoute() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110051");
        View root = main.getWindow().getDecorView();
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        // the pin shows the address over its own place, its background no larger than the pin and its label, its point
        // on the map's centre, where the address was looked up
        View pin = main.findViewById(R.id.pre_screen_position_pin);
        Start.until(() -> pin.getWidth() > root.getWidth() / 2);
        Start.frames(main);
        assertTrue(pin.getWidth() < root.getWidth() && pin.getHeight() < root.getHeight() / 3);
        int[] at = new int[2], inside = new int[2];
        pin.getLocationInWindow(at);
        main.findViewById(R.id.pre_screen_position_pin_background).getLocationInWindow(inside);
        assertTrue(inside[0] >= at[0] - 1 && inside[0] + main.findViewById(R.id.pre_screen_position_pin_background).getWidth() <= at[0] + pin.getWidth() + 1);
        for (int id : new int[]{R.id.pre_screen_position_pin_point, R.id.pre_screen_position_pin_point_round}) {
            View point = main.findViewById(id);
            point.getLocationInWindow(inside);
            assertEquals(root.getWidth() / 2f, inside[0] + point.getWidth() / 2f, 2);
        }
        View[] row = new View[1];
        Start.until(() -> (row[0] = Start.find(root, v -> v.getId() == R.id.arrival_addresses_layout && v.isShown()
                && ((ViewGroup) v).getChildCount() > 0)) != null);
        Start.tap(((ViewGroup) row[0]).getChildAt(0).findViewById(R.id.address_clickable_area));
        View[] search = new View[1];
        Start.until(() -> (search[0] = Start.find(root, v -> v instanceof MenuComboAddressesView && v.isShown())) != null);
        ((EditText) Start.find(search[0], v -> v instanceof EditText && v.isShown())).setText("Мясницкая 2");
        View[] item = new View[1];
        Start.until(() -> (item[0] = Start.find(search[0].findViewById(R.id.address_recycler),
                v -> v instanceof AddressView && Start.shows(v, "улица Мясницкая, 2"))) != null);
        Start.tap(item[0]);

        MapView tiles = ((TaxiMapView) ((ViewGroup) main.findViewById(R.id.main_activity_map_view_container)).getChildAt(0)).mapView;
        // the route (or, while it is drawn, a piece of it) runs between the departure and the destination
        Start.until(() -> tiles.getOverlays().stream().anyMatch(o -> o instanceof Polyline && !((Polyline) o).getPoints().isEmpty()
                && ((Polyline) o).getPoints().stream().allMatch(p -> p.getLatitude() > 55.7572 && p.getLatitude() < 55.7596)));
        // and, once drawn (its pieces come as frames are drawn, slower on a busy machine), it stands whole on the map
        // while the order is not sent yet
        Start.frames(main);
        Start.until(() -> tiles.getOverlays().stream().anyMatch(o -> o instanceof Polyline
                && ((Polyline) o).getPoints().stream().anyMatch(p -> p.getLatitude() < 55.7574)
                && ((Polyline) o).getPoints().stream().anyMatch(p -> p.getLatitude() > 55.7594)));
        // and stays there as the map refreshes its crews
        for (int i = 0; i < 4; i++) Start.frames(main);
        assertTrue(tiles.getOverlays().stream().anyMatch(o -> o instanceof Polyline
                && ((Polyline) o).getPoints().stream().anyMatch(p -> p.getLatitude() < 55.7574)
                && ((Polyline) o).getPoints().stream().anyMatch(p -> p.getLatitude() > 55.7594)));
    }

    /** The pin switched from the arrival back to the departure shows the nearest crew's minutes again, not the arrival's icon. */
    @Test
    public void thePinBackOnTheDepartureShowsTheMinutes() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110054");
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        // the server's estimate of the crew's arrival at the departure (this server gives none): in five minutes and a half
        Object cost = OrderProvider.getInstance().getPreliminaryInfo().getCostForCrewGroup(CrewTypesCache.getInstance().getSelectedCrewType());
        ReflectionHelpers.setField(cost, "estimatedSourceTime", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(TimeProvider.getInstance().toServerTime(new Date(System.currentTimeMillis() + 330_000))));
        PinView pin = main.findViewById(R.id.pre_screen_position_pin);
        ImageView point = main.findViewById(R.id.pre_screen_position_pin_point);
        pin.updatePinPoint(true);
        ReflectionHelpers.setField(cost, "estimatedSourceTime", null);
        assertEquals(Integer.valueOf(5), pin.getMinutesTag());
        pin.setPoint(1);
        Drawable arrival = point.getDrawable();
        pin.setPoint(0);
        assertNotSame(arrival, point.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_CENTER, point.getScaleType());
    }

    @Test
    public void yandexMapShowsPinAndCrews() throws Exception {
        buildProvider(MapSettings.MapProvider.YANDEX);
        MainActivity activity = Start.mainScreen(server, "+79001110049");
        YandexMapView map = (YandexMapView) ((ViewGroup) activity.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "markersLayer"), "objects");
        Start.until(() -> markers.size() > 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_position_pin).getVisibility());
        assertTrue(markers.size() >= CrewsManager.getInstance().getCrews().size());
    }

    /** On the Yandex map too, each drag by a finger puts the address under the pin's foot into the departure row. */
    @Test
    public void yandexMapTakesTheDepartureByADrag() throws Exception {
        dragsTakeTheDeparture(MapSettings.MapProvider.YANDEX, "+79001110052");
    }

    /** And on the 2GIS vector map, whose camera is busy while the finger drags it and free once it lifts. */
    @Test
    public void dgisVectorMapTakesTheDepartureByADrag() throws Exception {
        dragsTakeTheDeparture(MapSettings.MapProvider.DOUBLE_GIS_VECTOR, "+79001110053");
    }

    /** Two drags of the map, each putting its address under the pin's foot into the departure row, the pin shown. */
    private void dragsTakeTheDeparture(MapSettings.MapProvider kind, String phone) throws Exception {
        buildProvider(kind);
        MainActivity main = Start.mainScreen(server, phone);
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        Start.dragPin(main, new MapGeoPosition(55.7601, 37.6186), "Большой театр");
        Start.until(() -> Start.shows(main.findViewById(R.id.departure_address_view), "Большой театр"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pre_screen_position_pin).getVisibility());
    }

    @Test
    public void dgisVectorMapShowsPinAndCrews() throws Exception {
        buildProvider(MapSettings.MapProvider.DOUBLE_GIS_VECTOR);
        MainActivity activity = Start.mainScreen(server, "+79001110050");
        AllaLinMapView map = (AllaLinMapView) ((ViewGroup) activity.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        Start.until(() -> countMarkers(map) > 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_screen_position_pin).getVisibility());
        assertTrue(countMarkers(map) >= CrewsManager.getInstance().getCrews().size());
    }

    private static long countMarkers(AllaLinMapView map) {
        MapObjectManager objects = ReflectionHelpers.getField(map, "mapObjectManager");
        return objects == null ? 0 : objects.getObjects().stream().filter(o -> o instanceof ru.alneria.sdk.map.Marker).count();
    }

    private static int countMarkers(MapView map) {
        return (int) map.getOverlays().stream().filter(o -> o instanceof Marker).count();
    }
}
