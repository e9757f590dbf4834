package app.transport.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import app.address_history.SavedAddressRepository;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * Job 27: from the start, the main screen's crew types switch opens the special transport request, where the user
 * chooses the work type, types the duration, sets an attribute and the time, and on the vehicles step orders the
 * bundle; its status screen shows it with crews on the map, the user cancels it, and the bundles history lists it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpecialTransportTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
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
        server.stop();
    }

    @Test
    public void aBundleIsOrderedThroughTheSwitchCancelledAndListedInTheHistory() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001112255");
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        // the place of work, where the user moves the map's pin
        Start.pin(main, new MapGeoPosition(55.7573, 37.6139), "Тверская улица, 1");
        // the panel's switch to special transport, then its work type row and the first work type
        View spec = main.findViewById(R.id.crew_types_switch_spec);
        Start.until(spec::isShown);
        spec.performClick();
        View workType = main.findViewById(R.id.work_type_hint_clickable);
        Start.until(workType::isShown);
        workType.performClick();
        View root = main.getWindow().getDecorView();
        Start.until(() -> Start.shows(root, "Грузоперевозка"));
        Start.find(root, v -> v.getId() == R.id.item_requirements_view && v.isShown()).performClick();
        WorkType type = JaldaToService.getInstance().getFilteredWorkTypes().get(0);
        Start.until(() -> JaldaToService.getInstance().getSelectedWorkType() == type);
        footer(root).performClick(); // back to the request
        EditText duration = main.findViewById(R.id.duration);
        Start.until(duration::isShown);
        duration.setText("3");
        assertEquals(3, type.getDuration());
        // the attributes step: the attribute's row is checked
        main.findViewById(R.id.work_attrs_hint_clickable).performClick();
        Start.until(() -> Start.shows(root, "Гидроборт"));
        ((View) Start.find(root, v -> v.getId() == R.id.attr_name && v.isShown()).getParent()).performClick();
        assertTrue(type.getRequirements().get(0).getValue().getBooleanValue());
        footer(root).performClick();
        // the time: two hours later than the picker offers
        Start.until(() -> main.findViewById(R.id.date_time_clickable_area).isShown());
        main.findViewById(R.id.date_time_clickable_area).performClick();
        Start.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = Start.find(picker.getWindow().getDecorView(), TimePicker.class::isInstance);
        time.setHour(Math.min(time.getHour() + 2, 23));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the vehicles step lists the server's cars; the order button creates the bundle
        footer(root).performClick();
        Start.until(() -> main.findViewById(R.id.tech_list_recycler) instanceof RecyclerView
                && ((RecyclerView) main.findViewById(R.id.tech_list_recycler)).getChildCount() > 0);
        footer(root).performClick();
        BundlesStatusActivity status = Start.open(BundlesStatusActivity.class, Start.started());
        View statusRoot = status.getWindow().getDecorView();
        MapView map = status.findViewById(R.id.osm_map_view);
        Start.until(() -> Start.shows(statusRoot, status.getString(R.string.special_transport_work_status_new))
                && map.getOverlays().stream().anyMatch(o -> o instanceof Marker));
        // cancelled by its button, as the user confirms
        status.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        agree(picker);
        // back on the main screen, its menu's bundles history lists it
        MainActivity back = Start.open(MainActivity.class, Start.started());
        Activity history = Start.open(RenviLorActivity.class, Start.menuItem(back, R.id.nav_item_bundles_history));
        Start.until(() -> Start.shows(history.getWindow().getDecorView(), "Грузоперевозка"));
    }

    private static View footer(View root) {
        return Start.find(root, v -> v.getId() == R.id.footer_button && v.isShown());
    }

    /** Taps the positive button of the dialog shown after the given one; answers it. */
    private static android.app.Dialog agree(android.app.Dialog before) {
        Start.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
