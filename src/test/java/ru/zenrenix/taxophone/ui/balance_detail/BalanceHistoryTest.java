/*
 * Two Robolectric tests sign in on the main screen against a local taxi server, go through the
 * profile to the balance history screen and check its list. One applies a promo code through the
 * API client and expects the first row's value to show 200. The other moves 350 onto the balance
 * from a card and expects the list to show that amount after the second tab is chosen. Each test
 * uses its own phone number. In both tests the profile's detail link is tapped only after its
 * click listener is bound.
 */
package ru.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import api.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** The account history screen, opened from the profile, lists the bonus that a promo code brought and, on the cashless page, a refill. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BalanceHistoryTest {

    /**
     * Set before each test and stopped after it, so no server outlives its test.
     */
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        // Open screens are closed before the server stops, so the next test starts with neither
        // left over.
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void thePromoBonusIsListed() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110044");
        // Applied with the token that sign-in saved, before the profile opens, so the history
        // loads with the bonus already in it.
        ApiClient.getInstance().checkPromoCode(AuthPrefs.getAuthToken(), "WELCOME");
        UserInfoActivity profile = Start.open(UserInfoActivity.class, Start.menuItem(main, R.id.menu_header_clickable));
        Start.until(() -> profile.findViewById(R.id.detail_link).hasOnClickListeners()); // bound once the client has loaded
        Start.tap(profile.findViewById(R.id.detail_link));

        // Opened from what Start.started() returns after the tap, not from a fresh intent.
        Activity activity = Start.open(BalanceDetailActivity.class, Start.started());
        RecyclerView list = activity.findViewById(R.id.balance_view_filter_recycler);
        // The checks run in order: adapter, then a non-zero count, then a bound value view.
        // Reading a row before all three hold could fail on null.
        Start.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewById(R.id.balance_list_item_content_value) != null); // laid out with its rows
        TextView value = list.findViewById(R.id.balance_list_item_content_value);
        // The failure message is the shown text, so a mismatch reports what the row showed. The
        // test uses contains, so text around the number still passes, for example "+200".
        assertTrue(value.getText().toString(), value.getText().toString().contains("200"));
    }

    @Test
    public void theCashlessRefillIsListed() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110045");
        // a refill of the balance from a card at the gate
        CardPaymentManager.transferBalance("card", 350);
        UserInfoActivity profile = Start.open(UserInfoActivity.class, Start.menuItem(main, R.id.menu_header_clickable));
        Start.until(() -> profile.findViewById(R.id.detail_link).hasOnClickListeners()); // bound once the client has loaded
        Start.tap(profile.findViewById(R.id.detail_link));

        Activity activity = Start.open(BalanceDetailActivity.class, Start.started());
        TabLayout tabs = activity.findViewById(R.id.balance_view_indicator);
        // Waiting for both tabs guarantees that the child indices used next exist.
        Start.until(() -> tabs.getTabCount() == 2);
        // TabLayout's child 0 is its strip of tab views, and index 1 within it is the second tab,
        // the cashless page.
        Start.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        RecyclerView list = activity.findViewById(R.id.balance_view_filter_recycler);
        Start.until(() -> Start.shows(list, "350"));
    }
}
