/*
 * Tests card binding against a local TaxiServer. One test adds three cards in a row from the
 * payment methods list: it requests the gate's form over HTTP in place of the WebView, checks that
 * bad dates are refused, and posts the server's code. It then follows the 303 to the done page and
 * expects each card's last four digits in the list within five seconds. Two tests drive
 * PaymentController directly, one for a load that ends before a subscriber arrives and one for a
 * load with the server stopped. The last test binds a typed card through the held-amount dialog.
 */
package ru.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.orders2.PaymentController;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import paymentprefs.CardCache;
import server.TaxiServer;
import startup.InitialDataLoader;

/**
 * A card added from the payment methods is bound through the gate's card form (which refuses a bad date); with the
 * application form set, a card typed on the add-card screen is bound once the amount held on it is typed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddCardTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(1000);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        server.stop();
    }

    @Test
    public void threeCardsAddedOneAfterAnotherThroughTheGatesFormEachShow() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110047");
        PaymentOptionsActivity payments = Start.paymentMethods(main);
        String add = RuntimeEnvironment.getApplication().getString(R.string.select_payment_options_add_card);
        ViewGroup list = payments.findViewById(R.id.payment_options_list_layout);
        // Three distinct numbers; the list must end up showing the last four digits of each.
        for (String number : new String[] {"4111111111111111", "5555555555554444", "4242424242424242"}) {
            View[] row = new View[1];
            // row is a one-element array so the lambda can store the found row for use after the
            // wait. The row must also be clickable before it is tapped.
            Start.until(() -> (row[0] = row(list, add)) != null && row[0].findViewById(R.id.item_payment_options_view).isClickable());
            // The test swipes until the row's bottom edge is inside the window, so the tap hits a
            // visible view.
            while (bottom(row[0]) > list.getRootView().getHeight()) {
                Start.swipe(list.getRootView(), 360, 300); // the list's far rows, as a user scrolls to them
            }
            Start.tap(row[0].findViewById(R.id.item_payment_options_view));
            // The starting intent is kept because the result is later handed back paired with it.
            Intent started = Start.started();
            AddCardActivity activity = Start.open(AddCardActivity.class, started);
            WebView web = activity.findViewById(R.id.add_card_web_view);
            // The URL the WebView was told to load is the gate's form; the test then sends the
            // page's requests itself.
            String form = shadowOf(web).getLastLoadedUrl();

            // the web page's part: the served form filled (as a user types, a few seconds) and posted, then the amount
            // held on the card, then the done page
            long typing = System.currentTimeMillis();
            Start.until(() -> System.currentTimeMillis() - typing > 3000);
            // A plain GET of the form must return the card fields.
            assertTrue(read(post(form, null)).contains("name=\"card_number\""));
            // %2F is an encoded slash, so the second date is 13/39. Both the empty date and this
            // one must return the error and the form again.
            for (String date : new String[] {"", "13%2F39"}) { // no date, then month 13: a bad date, the form again
                String page = read(post(form, "card_number=" + number + "&card_expiry=" + date + "&card_cvv=123&card_holder=IVAN+PETROV"));
                assertTrue(page.contains("wrong expiry date") && page.contains("name=\"card_number\""));
            }
            // This request has a valid date of 12/39. Reading the response only completes the
            // request; its body is not checked.
            read(post(form, "card_number=" + number + "&card_expiry=12%2F39&card_cvv=123&card_holder=IVAN+PETROV"));
            // The code the server generated for this owner is posted back as the confirmation.
            HttpURLConnection confirmed = post(form, "confirm_code=" + server.lastGateCode(ownerId()));
            // Redirects are off in post, so the 303 and its Location header can be checked here.
            assertEquals(303, confirmed.getResponseCode());
            String done = confirmed.getHeaderField("Location");
            // The app's WebViewClient must not intercept the done URL, leaving the WebView to load
            // it.
            assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));
            assertTrue(read(post(done, null)).contains("Карта привязана"));
            // The test reports the finished load to the app's client itself, as the page would.
            shadowOf(web).getWebViewClient().onPageFinished(web, done);
            long reading = System.currentTimeMillis(); // the user reads the done page, while the card loads the main screen started poll the gate
            Start.until(() -> System.currentTimeMillis() - reading > 10500);

            Start.tap(activity.findViewById(R.id.top_bar_back_button_image_view));
            // Going back must finish the screen with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The result is delivered to the payments screen by hand, paired with the intent that
            // started the add-card screen.
            shadowOf(payments).receiveResult(started, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
            long since = System.currentTimeMillis();
            // substring(12) gives the last four digits of a 16-digit number, for example 1111 from
            // 4111111111111111. The row showing them must appear within 5000 ms.
            Start.until(() -> Start.shows(list, number.substring(12)));
            assertTrue(System.currentTimeMillis() - since < 5000);
        }
    }

    @Test
    public void aCardLoadEndedBeforeTheListListensStillTellsItsResult() throws Exception {
        Start.logIn(server, "79001234568");
        CardCache.clear(); // no cards kept, as in a fresh process
        // The bound card comes back as a CardForGate. It is confirmed with the code the server
        // generated for the stored gate owner.
        CardForGate card = (CardForGate) CardManager.bindCard(new CardForGate("4111111111111111", "IVAN PETROV", "12/39", "123"), false, null);
        CardManager.confirmAuthorization(card, server.lastGateCode(InitialDataLoader.getInstance().getStoredPaymentGateOwner()));
        PaymentController payments = PaymentController.getInstance();
        // the list's start of the load, its subscription coming once the load has ended
        payments.startCardLoad();
        // The test waits for the load to end and then 200 ms more, so the subscription below comes
        // only after the end.
        Start.until(() -> !payments.isLoadingCards());
        Thread.sleep(200);
        // A late subscriber must still get true. The 5-second timeout turns a missing value into a
        // failure instead of a hang.
        assertEquals(Boolean.TRUE, payments.getCardsSubject().timeout(5, TimeUnit.SECONDS).blockingFirst());
    }

    @Test
    public void aCardLoadThatCannotReachTheGateEndsTheLoading() throws Exception {
        Start.logIn(server, "79001234569");
        PaymentController payments = PaymentController.getInstance();
        server.stop(); // the network gone as the list loads the cards
        payments.startCardLoad();
        // materialize turns the error into a notification, so the test checks isOnError instead of
        // catching an exception.
        assertTrue(payments.getCardsSubject().materialize().timeout(5, TimeUnit.SECONDS).blockingFirst().isOnError());
        // The loading flag must be cleared even when the load fails.
        assertFalse(payments.isLoadingCards());
    }

    @Test
    public void aTypedCardIsBoundAfterTheHeldAmountIsConfirmed() throws Exception {
        Start.logIn(server, "79001234567");
        Application app = RuntimeEnvironment.getApplication();
        // "application" in payment_form_type selects the in-app card form. commit writes it before
        // the activity is built.
        app.getSharedPreferences("payment_settings", Context.MODE_PRIVATE).edit()
                .putString("payment_form_type", "application").commit();
        AddCardActivity activity = Robolectric.buildActivity(AddCardActivity.class,
                new Intent(app, AddCardActivity.class)).setup().get();
        type(activity, R.id.card_number_edit, "4111 1111 1111 1111");
        type(activity, R.id.card_date_edit, "12/39");
        type(activity, R.id.card_cvv_edit, "123");
        type(activity, R.id.card_holder_edit, "IVAN PETROV");
        Start.tap(activity.findViewById(R.id.add_card_button));

        // The held-amount dialog is the DialogFragment under this tag. The code typed into it is
        // the server's last code for the client.
        Start.until(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG")).getDialog();
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(server.lastGateCode(ownerId()));
        Start.tap(dialog.findViewById(R.id.card_auth_ok));

        // After confirmation the screen finishes with RESULT_OK. Loading cards must then give
        // exactly one card, ending in 1111.
        Start.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<CardForStorage> cards = CardManager.loadCards(false, false);
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).getNumber().endsWith("1111"));
    }

    /**
     * The client id is the owner key passed to server.lastGateCode in the two UI-driven tests.
     */
    private static String ownerId() {
        return InitialDataLoader.getInstance().getClientId();
    }

    /** The shown row of the payment list with the title. */
    private static View row(ViewGroup list, String title) {
        // Only direct children are scanned, and a row whose title is hidden is skipped. null means
        // no matching row is showing yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_payment_options_title);
            if (text != null && text.isShown() && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The view's lower edge in its window. */
    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // at[1] is the view's top in window coordinates; adding its height gives the lower edge
        // compared with the root's height.
        return at[1] + view.getHeight();
    }

    /** The page's request: a GET of the form, or the posted fields. */
    private static HttpURLConnection post(String url, String fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are left unfollowed so the caller can inspect a 303 and its Location header.
        c.setInstanceFollowRedirects(false);
        // Null fields leave a GET. Otherwise setDoOutput and the written body make the request a
        // form POST.
        if (fields != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
        }
        // Nothing is read here; the caller reads the status code or the body.
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
