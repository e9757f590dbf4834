package ru.zenrenix.taxophone.ui.about;

import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.tap;
import static ru.zenrenix.taxophone.Start.until;

import android.os.SystemClock;
import android.view.View;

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
public class AboutActivityTest {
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

    /** The about screen, opened from the side menu, shows the app's version. */
    @Test
    public void showsTheAppVersion() throws Exception {
        AboutActivity about = open(AboutActivity.class, menuItem(mainScreen(server, "+79001110012"), R.id.nav_item_about));
        until(() -> shows(about.getWindow().getDecorView(), "1.0"));
    }

    /** The update check tapped again while its answer shows: the second answer shows too, not hidden with the first. */
    @Test
    public void aSecondUpdateCheckIsAnsweredToo() throws Exception {
        AboutActivity about = open(AboutActivity.class, menuItem(mainScreen(server, "+79001110013"), R.id.nav_item_about));
        View window = about.getWindow().getDecorView(), update = about.findViewById(R.id.about_update);
        String none = about.getString(R.string.about_no_update_text); // this host has no store to ask
        until(update::isShown);
        tap(update);
        until(() -> shows(window, none));
        tap(update);
        long again = SystemClock.uptimeMillis();
        until(() -> SystemClock.uptimeMillis() - again >= 700 && shows(window, none)); // past the first one's hiding
    }
}
