/*
 * Two tests open the feedback screen from the side menu, with a local server, and check what
 * tapping its rows starts. The intents are read from Robolectric's shadow of the application,
 * which records each activity start. The mail row must start a SENDTO intent with a mailto
 * address. The Telegram and WhatsApp rows must start intents aimed at each messenger's package
 * with its chat link.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbacksActivityTest {
    /**
     * The application whose shadow records the intents that taps start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server, started before sign-in.
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        Start.closeScreens();
        server.stop();
    }

    /** The feedback screen, opened from the side menu, offers the company's e-mail, and tapping it writes a letter there. */
    @Test
    public void mailItemWritesToTheCompany() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110041");
        FeedbacksActivity feedbacks = Start.open(FeedbacksActivity.class, Start.menuItem(main, R.id.nav_item_feedback));
        // The row is tapped only once it is shown, so the tap reaches a laid-out view.
        until(() -> feedbacks.findViewById(R.id.feedback_view_mail_item).isShown());
        // The tap goes to the view with id feedback_root inside the row, not to the row's outer
        // view.
        Start.tap(feedbacks.findViewById(R.id.feedback_view_mail_item).findViewById(R.id.feedback_root));
        // getNextStartedActivity hands back the recorded starts one at a time, oldest first, so
        // reading right after each tap pairs the intent with its row.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@taxophone.invalid", mail.getDataString());
    }

    /** The company's Telegram and WhatsApp rows show, and a tap opens the chat in its messenger. */
    @Test
    public void messengerRowsOpenTheChats() throws Exception {
        MainActivity main = Start.mainScreen(server, "+79001110042");
        FeedbacksActivity feedbacks = Start.open(FeedbacksActivity.class, Start.menuItem(main, R.id.nav_item_feedback));
        until(() -> feedbacks.findViewById(R.id.feedback_view_telegram_item).isShown());
        Start.tap(feedbacks.findViewById(R.id.feedback_view_telegram_item).findViewById(R.id.feedback_root));
        Intent chat = shadowOf(app).getNextStartedActivity();
        // The package ties the intent to the messenger's app, and the data carries the chat link.
        assertEquals("org.telegram.messenger", chat.getPackage());
        assertEquals("https://t.me/taxophone_support", chat.getDataString());
        // The WhatsApp row is not waited for; it is expected to be shown along with the Telegram
        // row.
        Start.tap(feedbacks.findViewById(R.id.feedback_view_whatsapp_item).findViewById(R.id.feedback_root));
        chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://wa.me/70000000000", chat.getDataString());
    }
}
