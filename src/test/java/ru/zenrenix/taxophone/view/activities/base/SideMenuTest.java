/*
 * Drives the main screen's side menu under Robolectric on a fixed 360x640 dp xhdpi screen. Each
 * test gets a fresh local server in setUp and signs in through Start.mainScreen with its own phone
 * number. One test only checks which activity each menu entry's intent targets. The others open
 * the drawer with the company logo button and check icon and text layout, the drawer's state after
 * back, and the drawer's state after returning from a screen it opened. tearDown closes every
 * screen before the server stops, so nothing left open outlives the test.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.BradaDexActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import server.TaxiServer;

/** The side menu on the main screen: its button opens it, and each item (and the profile header) opens its screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SideMenuTest {
    /**
     * One server per test, created in setUp and stopped in tearDown.
     */
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(60_000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110020");
        // Paired with screens by position: items[i] must open screens[i], so both arrays keep the
        // same length and order. For example, items[0], news_container, pairs with NewsActivity,
        // and the header entry pairs last with UserInfoActivity.
        int[] items = {R.id.news_container, R.id.nav_item_orders_history, R.id.nav_item_favorites_addresses,
                R.id.nav_item_payment_methods, R.id.nav_item_settings, R.id.nav_item_about, R.id.nav_item_tariffs,
                R.id.nav_item_feedback, R.id.nav_item_about_company, R.id.menu_header_clickable};
        Class<?>[] screens = {NewsActivity.class, OrdersHistoryActivity.class, FavoriteActivity.class,
                PaymentOptionsActivity.class, SettingsActivity.class, AboutActivity.class, TariffsActivity.class,
                FeedbacksActivity.class, BradaDexActivity.class, UserInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Start.menuItem yields the Intent the entry fires. Only its target class name is
            // compared, so the target screen itself is never built here.
            assertEquals(screens[i].getName(), Start.menuItem(main, items[i]).getComponent().getClassName());
        }
    }

    /** With the menu open, the items' icons and the header's rating star end before their texts begin. */
    @Test
    public void labelsAndRatingReadClearOfTheirIcons() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110024");
        // The company logo acts as the menu button. The frames and the wait for the header rating
        // to be shown make sure the drawer is laid out before any bounds are measured.
        Start.tap(main.findViewById(R.id.taxi_company_logo_clickable));
        Start.frames(main);
        Start.until(() -> main.findViewById(R.id.menu_header_user_rating).isShown());
        for (int id : new int[] {R.id.menu_header_user_rating, R.id.nav_item_orders_history, R.id.nav_item_payment_methods,
                R.id.nav_item_favorites_addresses, R.id.nav_item_about_company, R.id.nav_item_tariffs, R.id.nav_item_news,
                R.id.nav_item_feedback, R.id.nav_item_settings, R.id.nav_item_about}) {
            TextView label = main.findViewById(id);
            // Index 0 of getCompoundDrawables is the left drawable, so each listed id must be a
            // TextView with a left icon.
            Drawable icon = label.getCompoundDrawables()[0];
            // getCompoundPaddingLeft is padding plus icon width plus drawable padding, where the
            // text starts. With padding 16, icon right 24 and drawable padding 8, it checks 40 <
            // 48 and passes. With no drawable padding, it checks 40 < 40 and fails. The label text
            // is the failure message, so a failure names the entry.
            assertTrue(label.getText() + "", label.getPaddingLeft() + icon.getBounds().right < label.getCompoundPaddingLeft());
        }
    }

    /** The menu closes as its item opens the favourites, so back from them shows the main screen with it closed. */
    @Test
    public void favouritesReturnToTheMainScreenWithTheMenuClosed() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110024");
        // The intent from the favourites entry is turned into the real favourites screen, so its
        // back press can be tried.
        FavoriteActivity favourites = Start.open(FavoriteActivity.class, Start.menuItem(main, R.id.nav_item_favorites_addresses));
        favourites.onBackPressed(); // system back
        // Lets the main screen run its pending frames after the return before the drawer is read.
        Start.frames(main);
        assertTrue(favourites.isFinishing());
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /** System back with the menu open closes it, and a tap on the menu button opens it again. */
    @Test
    public void backClosesTheMenuAndItsButtonOpensItAgain() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110023");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Start.tap(main.findViewById(R.id.taxi_company_logo_clickable));
        Start.frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back is sent to the main screen while the drawer is open; the next check expects it to
        // close the drawer and not the screen.
        main.onBackPressed(); // system back
        Start.frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // A second tap after the back must open the drawer again, so the button keeps working once
        // back has closed it.
        Start.tap(main.findViewById(R.id.taxi_company_logo_clickable));
        Start.frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }
}
