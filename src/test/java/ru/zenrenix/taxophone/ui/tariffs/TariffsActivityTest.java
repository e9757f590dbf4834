/*
 * Robolectric tests of the tariffs screen opened from the side menu of a signed-in client's main
 * screen, fed by a local TaxiServer. One test waits for a tariff line in the content. The other
 * computes the screen position of a link inside the tariffs text from the TextView's Layout. It
 * taps there and expects a VIEW intent for that link.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static ru.zenrenix.taxophone.Start.mainScreen;
import static ru.zenrenix.taxophone.Start.menuItem;
import static ru.zenrenix.taxophone.Start.open;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.content.Intent;
import android.text.Layout;
import android.widget.TextView;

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
public class TariffsActivityTest {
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

    /** The tariffs screen, opened from the side menu, shows the selected service's tariffs from its company card. */
    @Test
    public void showsTheServicesTariffs() throws Exception {
        TariffsActivity tariffs = open(TariffsActivity.class, menuItem(mainScreen(server, "+79001110013"), R.id.nav_item_tariffs));
        // Waits for the loaded text instead of asserting at once, because the tariffs arrive from
        // the server after the screen opens.
        until(() -> shows(tariffs.getWindow().getDecorView(), "Эконом: 150"));
    }

    /** A link in the tariffs' text, tapped, opens its page in the browser. */
    @Test
    public void aLinkInTheTariffsOpensInTheBrowser() throws Exception {
        TariffsActivity tariffs = open(TariffsActivity.class, menuItem(mainScreen(server, "+79001110013"), R.id.nav_item_tariffs));
        TextView text = tariffs.findViewById(R.id.tariffs_content);
        String link = "https://127.0.0.1/tariffs";
        // The Layout is null until the text is measured, and every coordinate below depends on it.
        until(() -> shows(text, link) && text.getLayout() != null);
        // Aims at the link's middle character so the tap lands inside the link span and not on its
        // edge; this 25-character link gives its start plus 12.
        int offset = text.getText().toString().indexOf(link) + link.length() / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // x is the view's window position plus left padding plus the character's horizontal
        // offset; y is the window position plus top padding plus the middle of that line.
        Start.tap(text.getRootView(), at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset),
                at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
        // The tap should start a browser intent that carries exactly the tapped link.
        Intent browser = Start.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }
}
