package ru.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import api.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

/** Job 14: the account history screen lists the bonus that a promo code brought. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BalanceHistoryTest {

    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void thePromoBonusIsListed() {
        ApiClient.getInstance().checkPromoCode(Start.logIn(server, "+79001112233"), "WELCOME");

        Activity activity = Robolectric.buildActivity(BalanceDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BalanceDetailActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.balance_view_filter_recycler);
        Start.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView value = list.findViewById(R.id.balance_list_item_content_value);
        assertTrue(value.getText().toString(), value.getText().toString().contains("200"));
    }
}
