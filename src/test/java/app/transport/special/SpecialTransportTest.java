package app.transport.special;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.address_history.SavedAddressRepository;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.TaxiServer;

/**
 * Job 27: from the start, the main screen's crew types switch opens the special transport request,
 * whose work type row lists the server's work types, and the one tapped is chosen.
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
    public void theSwitchOpensTheSpecialRequestWhereAWorkTypeIsChosen() throws Exception {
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
        View item = Start.find(root, v -> v.getId() == R.id.item_requirements_view && v.isShown());
        item.performClick();
        WorkType type = JaldaToService.getInstance().getFilteredWorkTypes().get(0);
        Start.until(() -> JaldaToService.getInstance().getSelectedWorkType() == type);
    }
}
