package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import server.TaxiServer;
import startup.InitialDataLoader;
import tellato.VtmSelector;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

/** Job 5: order a taxi from the main map screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderTaxiTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.setLoggable(debug.DebugConfig.LOG_TAG, android.util.Log.DEBUG);
        for (int tries = 0; server == null; tries++) { // other runs on this machine may hold the ports
            try {
                server = TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 60_000);
            } catch (java.net.BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(1000);
            }
        }
        VtmSelector selector = VtmSelector.getInstance();
        selector.loadGroupInfo(true).blockingAwait();
        VtmInfo vtm = selector.getUniqueVtms().get(0);
        selector.selectVtm(vtm);
        selector.selectCityInAllVtms(vtm.getCities().get(0));
        InitialDataLoader.getInstance().loadVtmData(vtm);
        waitFor(() -> Boolean.TRUE.equals(InitialDataLoader.getInstance().getCacheReadySubject().getValue()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ordersTaxi() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> false);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; waited < 10_000 && !done.getAsBoolean(); waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
