package ru.zenrenix.taxophone.ui.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;

import agreement.AgreementView2;
import api.ApiClient;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.orders_history.views.AgreementView;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import server.TaxiServer;
import settings.AuthPrefs;

/** The history's agreement row of a past order whose crew group uses the client agreement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AgreementActivityTest.ShadowPdfProcessor.class)
public class AgreementActivityTest {
    private TaxiServer server;
    private OrdersHistoryActivity history;

    @Before
    public void startServer() throws Exception {
        server = Start.server(100);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
        Start.dropOrders();
    }

    @Test
    public void theHistoryAgreementRowOpensTheDocument() throws Exception {
        long id = pastDelivery();
        history.findViewById(R.id.transporter_partner_info_offer_title).performClick();

        AgreementActivity agreement = Start.open(AgreementActivity.class, Start.started());
        AgreementView2 screen = (AgreementView2) agreement.view;
        Start.until(() -> screen.imageView.getVisibility() == View.VISIBLE);
        assertTrue(OrderProvider.getInstance().getFileURI().endsWith("/agreement/" + id + ".pdf")); // the order's own
        Bitmap page = ((BitmapDrawable) screen.imageView.getDrawable()).getBitmap();
        assertEquals(2 * 595, page.getWidth()); // the server's A4 page at twice its size
        assertEquals(2 * 842, page.getHeight());
    }

    /** With the server gone the history says the agreement can't be had, opens nothing and lets the row be tapped again. */
    @Test
    public void anAgreementThatCantBeHadIsReportedAndTheRowTappableAgain() throws Exception {
        pastDelivery();
        server.stop();
        history.findViewById(R.id.transporter_partner_info_offer_title).performClick();

        AgreementView row = history.findViewById(R.id.order_history_agreement);
        Start.until(() -> Start.shows(history.getWindow().getDecorView(), history.getString(R.string.download_agreement_error)));
        assertFalse(row.getLocked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * From the start: the delivery ordered from a second device, tracked from the orders button; once its crew is
     * assigned a drag up of the panel shows the order's detail, whose transporter row and offer title open its agreement.
     */
    @Test
    public void theTrackingScreensOfferTitleOpensTheAgreement() throws Exception {
        server.stop();
        server = Start.server(10_000);
        MainActivity main = Start.mainScreen(server, "+79001110012");
        String token = AuthPrefs.getAuthToken();
        long id = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), JsonParser.parseString(
                "{\"crew_group_id\": 3, \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139}, {\"lat\": 55.7510, \"lon\": 37.5960}]}")
                .getAsJsonObject()).body().getAsJsonObject("data").get("order_id").getAsLong();
        Start.until(() -> Start.shows(main.findViewById(R.id.orders_button), "1"));
        Start.tap(main.findViewById(R.id.orders_clickable));
        CurrentOrdersActivity list = Start.open(CurrentOrdersActivity.class, Start.started());
        RecyclerView orders = list.findViewById(R.id.orders_recycler);
        Start.until(() -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 1
                && orders.findViewHolderForAdapterPosition(0) != null);
        Start.tap(orders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_orders_view));
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        SelectCrewActivity track = Start.open(SelectCrewActivity.class, Start.started());
        View[] crew = new View[1];
        View detail = track.findViewById(R.id.order_detail_view), window = track.getWindow().getDecorView();
        Start.until(() -> (crew[0] = Start.find(window, v -> v.getId() == R.id.crew_number && v.isShown()
                && ((TextView) v).length() > 0)) != null && !detail.isShown()); // the crew's car number, the panel at its state
        Start.frames(track); // its transition ends
        Start.drag(crew[0], 600); // the panel up by its crew card
        Start.frames(track);
        View partner = track.findViewById(R.id.partner_info_clickable); // the order detail's transporter row
        Start.until(partner::isShown);
        int[] row = new int[2], box = new int[2];
        for (int swipes = 0; swipes < 8; swipes++) { // the detail scrolled by a finger until the row shows
            partner.getLocationInWindow(row);
            detail.getLocationInWindow(box);
            if (row[1] + partner.getHeight() <= box[1] + detail.getHeight()) break;
            Start.swipe(window, window.getWidth() / 2f, 400);
        }
        Start.tap(partner);
        Start.frames(track); // the detail gives way to the transporter view
        TextView offer = track.findViewById(R.id.transporter_partner_info_offer_title);
        Start.until(() -> offer.isShown() && track.getString(R.string.download_agreement_title).contentEquals(offer.getText()));
        Start.tap(offer);
        AgreementActivity agreement = Start.open(AgreementActivity.class, Start.started());
        Start.until(() -> ((AgreementView2) agreement.view).imageView.getVisibility() == View.VISIBLE);
        assertTrue(OrderProvider.getInstance().getFileURI().endsWith("/agreement/" + id + ".pdf")); // the order's own
    }

    /**
     * From the main screen: a finished order of the crew group that uses the client agreement (the server's delivery),
     * the history from the side menu and the order's detail, which shows the agreement row; answers the order's id.
     */
    private long pastDelivery() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110011");
        String token = AuthPrefs.getAuthToken();
        JsonObject delivery = JsonParser.parseString("{\"crew_group_id\": 3, \"addresses\": [{\"lat\": 55.7573,"
                + " \"lon\": 37.6139}, {\"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        long id = ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), delivery).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        Start.until(() -> "finished".equals(Start.orderState(token, id).get("state").getAsString()));

        history = Start.historyOrder(main);
        Start.until(() -> history.findViewById(R.id.order_history_agreement) != null
                && history.findViewById(R.id.order_history_agreement).isShown());
        return id;
    }

    /**
     * Stands in for the platform's PDF renderer (Pdfium, which Robolectric lacks): reads the document the app opened
     * and takes each page's size from its MediaBox; draws nothing.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher page = Pattern.compile("/Type /Page [^>]*/MediaBox \\[0 0 (\\d+) (\\d+)]").matcher(pdf);
            while (page.find()) {
                pages.add(new int[] {Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
            }
        }

        @Implementation
        protected int getNumPages() {
            return pages.size();
        }

        @Implementation
        protected int getPageWidth(int index) {
            return pages.get(index)[0];
        }

        @Implementation
        protected int getPageHeight(int index) {
            return pages.get(index)[1];
        }

        @Implementation
        protected void retainPage(int index) {
        }

        @Implementation
        protected void releasePage(int index) {
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
                boolean forPrinting) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }
}
