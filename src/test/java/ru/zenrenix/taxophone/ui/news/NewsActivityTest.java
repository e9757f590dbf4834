package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.find;
import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import news.NewsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;
import tellato.VtmSelector;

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
        CompareTaxiLink.destroy();
        server.stop();
    }

    /** The news screen, opened from the side menu, shows the server's news item under its two tabs' titles. */
    @Test
    public void showsTheServersNews() throws Exception {
        NewsActivity news = open(NewsActivity.class, menuItem(mainScreen(server, "+79001110011"), R.id.news_container));
        until(() -> shows(news.getWindow().getDecorView(), "Добро пожаловать"));
        TabLayout tabs = news.findViewById(R.id.news_tab);
        assertTrue(shows(tabs, news.getString(R.string.activity_news_title)) && shows(tabs, news.getString(R.string.actions_tab_title)));
    }

    /** A price comparison service's link opens the news on the discounts tab, the news item offered under the other tab. */
    @Test
    public void theDiscountsOpenedByALinkOfferTheNewsToo() throws Exception {
        mainScreen(server, "+79001110014");
        Start.newProcess(); // the link starts the app's process
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taxophone://open?partner_id=7&partner_code=c&source=compare"));
        Start.tap(open(GuidesActivity.class, Start.launch(link)).findViewById(R.id.guides_close)); // the first run's guide, closed
        open(MainActivity.class, Start.started());
        Intent next = Start.started();
        while (!NewsActivity.class.getName().equals(next.getComponent().getClassName())) { // past the welcome hints' guide
            next = Start.started();
        }
        NewsActivity news = open(NewsActivity.class, next);
        View root = news.getWindow().getDecorView();
        TabLayout tabs = news.findViewById(R.id.news_tab);
        until(() -> shows(root, "Скидка на первую поездку"));
        assertTrue(tabs.isShown() && tabs.getSelectedTabPosition() == 1);
        Start.tap(tabs.getTabAt(0).view);
        until(() -> shows(root, "Добро пожаловать"));
    }

    /** Reading a news item and a discount counts each tab down at once; the discount's order link opens the app. */
    @Test
    public void readItemsCountDownAndTheOrderLinkOpensTheApp() throws Exception {
        NewsActivity news = open(NewsActivity.class, menuItem(mainScreen(server, "+79001110012"), R.id.news_container));
        View root = news.getWindow().getDecorView();
        TabLayout tabs = news.findViewById(R.id.news_tab);
        until(() -> shows(root, "Добро пожаловать") && "2".equals(counter(tabs, 1).getText().toString()));
        RecyclerView list = find(root, RecyclerView.class::isInstance);
        Start.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_item_clickable_0));
        until(() -> counter(tabs, 0).getVisibility() == View.GONE);

        Start.tap(tabs.getTabAt(1).view);
        until(() -> shows(root, "Скидка на первую поездку"));
        View row = find(list, v -> v.getParent() == list && shows(v, "Скидка на первую поездку"));
        Start.tap(row.findViewById(R.id.news_item_clickable_0));
        until(() -> "1".equals(counter(tabs, 1).getText().toString()));

        WebView body = find(list, v -> v instanceof WebView && v.isShown());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
        link.find(); // the tap on the link, which the page would hand to the app
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link.group(1));
        assertEquals("taxophone://order", Start.started().getDataString());
    }

    /** The side menu's news badge shows the unread count from the start and follows each read. */
    @Test
    public void theMenuBadgeFollowsTheReads() throws Exception {
        MainActivity main = mainScreen(server, "+79001110013");
        TextView badge = main.findViewById(R.id.news_counter);
        Start.tap(main.findViewById(R.id.taxi_company_logo_clickable)); // the side menu
        until(() -> badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));
        NewsActivity news = open(NewsActivity.class, Start.menuItem(main, R.id.news_container));
        View root = news.getWindow().getDecorView();
        TabLayout tabs = news.findViewById(R.id.news_tab);
        until(() -> shows(root, "Добро пожаловать") && "2".equals(counter(tabs, 1).getText().toString()));
        RecyclerView list = find(root, RecyclerView.class::isInstance);
        Start.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_item_clickable_0));
        until(() -> counter(tabs, 0).getVisibility() == View.GONE);
        Start.tap(tabs.getTabAt(1).view);
        until(() -> shows(root, "Скидка на первую поездку"));
        Start.tap(find(list, v -> v.getParent() == list && shows(v, "Скидка на первую поездку")).findViewById(R.id.news_item_clickable_0));
        until(() -> "1".equals(counter(tabs, 1).getText().toString()));
        // the count the badge shows when the menu opens next (this host draws no frame of the screen under the news one,
        // so its drawer doesn't settle again)
        assertEquals(1, NewsManager.getInstance().getLastUpdate(VtmSelector.getInstance().getSelectedVtmKey()));
    }

    private static TextView counter(TabLayout tabs, int tab) {
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.news_counter);
    }
}
