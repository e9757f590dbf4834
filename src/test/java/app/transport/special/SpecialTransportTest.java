package app.transport.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import app.address_history.SavedAddressRepository;
import app.order.OrderProvider;
import ui.special_transport.JaldaToRequestView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * From the start, the main screen's crew types switch opens the special transport request, where the user
 * taps a work type and changes it to another, types the duration (hours), sets an attribute and the time, and on the
 * vehicles step (its range the time and duration asked) orders the bundle, which the server holds for them; its
 * status screen shows it with crews on the map, the user cancels it, the main screen offers the switch and the
 * tariffs again, a second bundle's vehicles step lists the server's cars, and the bundles history lists the first.
 * The device's zone (+5) is not the city's (Moscow, +3): the picked time is the city's.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpecialTransportTest {
    private TaxiServer server;
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        JaldaToService.getInstance().resetState();
        JaldaToService.getInstance().setDisabled(false);
        JaldaToService.getInstance().setDestinationsEnabled(false);
        JaldaToService.getInstance().clearLists();
        JaldaToService.getInstance().getBundlesMap().clear(); // a start with bundles opens their status screen
        JaldaToService.getInstance().setNeedsReload(true);
        SavedAddressRepository.clearAllAddresses().blockingGet(); // its departure went to the address history, as a log-out clears it
        TimeZone.setDefault(deviceZone);
        server.stop();
    }

    @Test
    public void aBundleIsOrderedThroughTheSwitchCancelledAndListedInTheHistory() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001112255");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        // the place of work, where the user moves the map's pin
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        View root = main.getWindow().getDecorView();
        // the panel's switch to special transport; a work type tapped, then changed to another
        tapWhenShown(main, R.id.crew_types_switch_spec);
        WorkType rent = workType(main, "Аренда с водителем");
        assertEquals("Аренда с водителем", rent.getName());
        WorkType type = workType(main, "Грузоперевозка");
        assertEquals("Грузоперевозка", type.getName());
        // the duration typed, in the hours the form shows
        EditText duration = main.findViewById(R.id.duration);
        Start.until(duration::isShown);
        duration.setText("3");
        assertEquals(main.getString(R.string.special_transport_request_hours_abbr, "3"), duration.getText().toString());
        assertEquals(3, type.getDuration());
        // the attributes step: the attribute's row is checked, and the request lists it by name
        Start.tap(main.findViewById(R.id.work_attrs_hint_clickable));
        Start.until(() -> Start.shows(root, "Гидроборт"));
        Start.tap((View) Start.find(root, v -> v.getId() == R.id.attr_name && v.isShown()).getParent());
        assertTrue(type.getRequirements().get(0).getValue().getBooleanValue());
        Start.tap(footer(root));
        View request = Start.find(root, JaldaToRequestView.class::isInstance); // its progress shows until the time zone has come
        Start.until(() -> Start.shows(request.findViewById(R.id.attrs_list), "Гидроборт"));
        // the time: the picker offers the row's, then tomorrow at 13:27
        Start.until(() -> request.findViewById(R.id.load_progressbar).getVisibility() != View.VISIBLE);
        String row = ((TextView) request.findViewById(R.id.date_time)).getText().toString();
        Start.tap(main.findViewById(R.id.date_time_clickable_area));
        Start.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        Start.until(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // the time is picked once the time zone has come
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        DatePicker date = Start.find(picker.getWindow().getDecorView(), DatePicker.class::isInstance);
        TimePicker time = Start.find(picker.getWindow().getDecorView(), TimePicker.class::isInstance);
        assertEquals(row, String.format(Locale.US, "%02d.%02d.%d %02d:%02d", date.getDayOfMonth(), date.getMonth() + 1,
                date.getYear(), time.getHour(), time.getMinute()));
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        time.setHour(13);
        time.setMinute(27);
        Start.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // the vehicles step lists the server's cars for the time and duration asked, with no "params changed"
        Start.tap(footer(root));
        Start.until(() -> main.findViewById(R.id.tech_list_recycler) instanceof RecyclerView
                && ((RecyclerView) main.findViewById(R.id.tech_list_recycler)).getChildCount() > 0);
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(tomorrow.getTime());
        assertEquals(day + " 13:27 - 16:27", ((TextView) main.findViewById(R.id.work_time)).getText().toString());
        assertEquals(picker, ShadowDialog.getLatestDialog());
        // the order button creates the bundle: the server holds it from 13:27 tomorrow, the city's time, for 3 hours
        Start.tap(footer(root));
        BundlesStatusActivity status = Start.open(BundlesStatusActivity.class, Start.started());
        View statusRoot = status.getWindow().getDecorView();
        MapView map = status.findViewById(R.id.osm_map_view);
        Start.until(() -> Start.shows(statusRoot, status.getString(R.string.special_transport_work_status_new))
                && map.getOverlays().stream().anyMatch(o -> o instanceof Marker));
        OrderBundle bundle = JaldaToService.getInstance().getBundlesMap().keySet().iterator().next();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + "T13:27:00.000+03:00",
                bundle.getStartTime());
        assertEquals(3, bundle.getDuration());
        // cancelled by its button, as the user confirms
        Start.tap(status.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        agree(picker);
        // back on the main screen: the switch and the tariffs again
        MainActivity back = Start.open(MainActivity.class, Start.started());
        View backRoot = back.getWindow().getDecorView();
        tapWhenShown(back, R.id.crew_types_switch_auto);
        Start.until(() -> Start.shows(backRoot, "Эконом"));
        // a second bundle at the place of work again: its vehicles step lists the server's cars
        Start.dragPin(back, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        tapWhenShown(back, R.id.crew_types_switch_spec);
        workType(back, "Грузоперевозка");
        Start.tap(footer(backRoot));
        Start.until(() -> back.findViewById(R.id.tech_list_recycler) instanceof RecyclerView
                && ((RecyclerView) back.findViewById(R.id.tech_list_recycler)).getChildCount() > 0);
        // the main screen's menu lists the bundles in the bundles history
        Activity history = Start.open(RenviLorActivity.class, Start.menuItem(back, R.id.nav_item_bundles_history));
        Start.until(() -> Start.shows(history.getWindow().getDecorView(), "Грузоперевозка"));
    }

    /** A work type changed for another has its attributes back at their defaults: chosen again, it has none set. */
    @Test
    public void aTypeChangedForAnotherLosesItsAttributes() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001112255");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        Start.dragPin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        View root = main.getWindow().getDecorView();
        tapWhenShown(main, R.id.crew_types_switch_spec);
        WorkType type = workType(main, "Грузоперевозка");
        Start.tap(main.findViewById(R.id.work_attrs_hint_clickable));
        Start.until(() -> Start.shows(root, "Гидроборт"));
        Start.tap((View) Start.find(root, v -> v.getId() == R.id.attr_name && v.isShown()).getParent());
        assertTrue(type.getRequirements().get(0).getValue().getBooleanValue());
        Start.tap(footer(root));
        workType(main, "Аренда с водителем");
        assertFalse(type.getRequirements().get(0).getValue().getBooleanValue());
    }

    /**
     * A bundle's order page takes the order from the current bundle's orders before the bundle items a history's
     * detail loaded: the crew the server has since assigned shows.
     */
    @Test
    public void anOrderPageShowsTheCrewOfTheCurrentOrder() {
        JaldaToService service = JaldaToService.getInstance();
        ReflectionHelpers.setField(service, "bundleItems", List.of(new Gson().fromJson("{\"id\": 7}", JaldaToOrder.class)));
        OrderBundle bundle = new OrderBundle();
        bundle.setId(1);
        service.getBundlesMap().put(bundle, List.of(new Gson().fromJson("{\"id\": 7, \"crew_info\": {\"crew_id\": 3}}", JaldaToOrder.class)));
        service.setOrderBundle(bundle);
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CrewInfoFragment.newInstance(7)).commitNow();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.crew_info).getVisibility());
    }

    /** Opens the work types from the request, taps the named one's row and goes back to the request; answers the chosen type. */
    private static WorkType workType(Activity main, String name) {
        View root = main.getWindow().getDecorView();
        tapWhenShown(main, R.id.work_type_hint_clickable);
        Start.until(() -> Start.find(root, v -> v.getId() == R.id.item_requirements_view && Start.shows(v, name)) != null);
        Start.tap(Start.find(root, v -> v.getId() == R.id.item_requirements_view && Start.shows(v, name)));
        Start.until(() -> JaldaToService.getInstance().getSelectedWorkType() != null
                && name.equals(JaldaToService.getInstance().getSelectedWorkType().getName()));
        Start.tap(footer(root)); // back to the request, which shows the type once the cars for it have come
        Start.until(() -> ((TextView) main.findViewById(R.id.work_type_hint)).getText().toString().equals(name));
        return JaldaToService.getInstance().getSelectedWorkType();
    }

    /** Taps the screen's view of the id once it is shown. */
    private static void tapWhenShown(Activity screen, int id) {
        Start.until(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
        Start.tap(screen.findViewById(id));
    }

    private static View footer(View root) {
        return Start.find(root, v -> v.getId() == R.id.footer_button && v.isShown());
    }

    /** Taps the positive button of the dialog shown after the given one; answers it. */
    private static android.app.Dialog agree(android.app.Dialog before) {
        Start.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Start.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return dialog;
    }
}
