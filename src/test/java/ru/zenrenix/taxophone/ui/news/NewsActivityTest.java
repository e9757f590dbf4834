package ru.zenrenix.taxophone.ui.news;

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
public class NewsActivityTest {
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

    /** The news screen, opened from the side menu, shows the server's news item. */
    @Test
    public void showsTheServersNews() throws Exception {
        NewsActivity news = open(NewsActivity.class, menuItem(mainScreen(server, "+79001110011"), R.id.news_container));
        until(() -> shows(news.getWindow().getDecorView(), "Добро пожаловать"));
    }
}
