package ru.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;
import static ru.zenrenix.taxophone.Start.until;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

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
public class FeedbacksActivityTest {
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The feedback screen, opened from the side menu, offers the company's e-mail, and tapping it writes a letter there. */
    @Test
    public void mailItemWritesToTheCompany() throws Exception {
        FeedbacksActivity feedbacks = open(FeedbacksActivity.class, menuItem(mainScreen(server, "+79001110015"), R.id.nav_item_feedback));
        until(() -> feedbacks.findViewById(R.id.feedback_view_mail_item).isShown());
        feedbacks.findViewById(R.id.feedback_view_mail_item).findViewById(R.id.feedback_root).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@taxophone.invalid", mail.getDataString());
    }
}
