package ru.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.selectService;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedbacksActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.server(15_000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The screen that opens another one. */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** The feedback screen offers the company's e-mail, and tapping it writes a letter there. */
    @Test
    public void mailItemWritesToTheCompany() throws Exception {
        selectService();
        FeedbacksActivity.launch(host);
        FeedbacksActivity feedbacks = Start.open(FeedbacksActivity.class, shadowOf(host).getNextStartedActivity());
        until(() -> feedbacks.findViewById(R.id.feedback_view_mail_item).isShown());
        feedbacks.findViewById(R.id.feedback_view_mail_item).findViewById(R.id.feedback_root).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@taxophone.invalid", mail.getDataString());
    }
}
