package app.transport.special;

import static org.junit.Assert.assertEquals;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.address_history.SavedAddressRepository;
import app.order.OrderProvider;
import auth.AuthManager;
import geo.reverse.ReverseGeocoder;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/**
 * Job 27: a bundle of special vehicles requested from the main screen's special mode is stored by
 * the server, its status screen shows it, and once cancelled there the bundle history lists it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpecialTransportTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
        Start.logIn(server, "79001112255");
        Start.selectService();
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
    public void requestedBundleShowsOnItsStatusScreenAndInTheHistory() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.until(() -> OrderProvider.getInstance().getPreliminaryInfo() != null);
        JaldaToService service = JaldaToService.getInstance();
        // the place of work, as the pin picks it on the map
        SuggestedAddress place = ReverseGeocoder.reverseGeocode(new GeoPosition(55.7573, 37.6139), 100);
        OrderProvider.getInstance().setDepartureAddress(new AddressBeforeCreating(place));
        // a work type chosen from the special mode's list, then the mode's request form (its default
        // duration) and the vehicles offered for it
        List<WorkType> types = service.loadWorkTypesAsync().blockingGet();
        WorkType type = types.get(0);
        service.setSelectedWorkType(type);
        service.setDestinationsEnabled(true);
        main.onSpecialSelected();
        Start.until(() -> type.getDuration() == type.getDefaultDuration());
        service.loadCarsForBundleAsync().blockingGet();

        // the menu's create button
        main.closeDetails();
        BundlesStatusActivity status = Start.open(BundlesStatusActivity.class, Start.started());
        List<OrderBundle> stored = new JaldaToManager().loadOrderBundles(AuthManager.getInstance().getAccessToken(),
                VtmSelector.getInstance().getSelectedVtmKey());
        assertEquals(1, stored.size());
        assertEquals(type.getId(), stored.get(0).getTypeId());

        // the bundle's vehicle order, waiting for its crew
        String waiting = status.getString(R.string.special_transport_work_status_new);
        Start.until(() -> Start.shows(status.getWindow().getDecorView(), waiting));

        // cancelled there (the confirm dialog's yes), the bundle moves to the history
        status.confirmCancelBundle();
        Start.until(() -> service.getTransportOrder() == null || "aborted".equals(service.getTransportOrder().getState()));

        RenviLorActivity history = Robolectric.buildActivity(RenviLorActivity.class).setup().get();
        Start.until(() -> Start.shows(history.getWindow().getDecorView(), type.getName()));
    }
}
