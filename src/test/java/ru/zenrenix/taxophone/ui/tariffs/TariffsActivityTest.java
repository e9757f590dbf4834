package ru.zenrenix.taxophone.ui.tariffs;

import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TariffsActivityTest {
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        server.stop();
    }

    /** The tariffs screen, opened from the side menu, shows the selected service's tariffs from its company card. */
    @Test
    public void showsTheServicesTariffs() throws Exception {
        TariffsActivity tariffs = open(TariffsActivity.class, menuItem(mainScreen(server, "+79001110013"), R.id.nav_item_tariffs));
        until(() -> shows(tariffs.getWindow().getDecorView(), "Эконом: 150"));
    }
}
