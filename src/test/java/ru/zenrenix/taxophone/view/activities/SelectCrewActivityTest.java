package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/**
 * Job 6: the start opens the client's one active order on the tracking screen, which shows the crew
 * the server assigned to it, as the order's state polls bring them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCrewActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server(15_000);
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    @Test
    public void startOpensTheActiveOrderWithItsCrew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.selectService();
        String token = Start.logIn(server, "79001234568");
        VtmSelector vtms = VtmSelector.getInstance();
        vtms.setSelectedCity(vtms.getSelectedVtmInGroup().getCities().get(0)); // as the city list sets it
        vtms.selectCityInAllVtms(vtms.getSelectedCity());
        call("updateClientInfoRequest", token, "{\"name\": \"Anna\", \"email\": \"anna@example.com\"}"); // a filled profile
        long orderId = Start.order(token);
        String order = "{\"order_id\": " + orderId + "}";

        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent[] next = new Intent[1];
        Start.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SelectCrewActivity.class.getName(), next[0].getComponent().getClassName());
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, next[0]).setup().get();

        // the crew the server assigned, as the order's state polls bring it
        JsonObject crew = assignedCrew(token, order);
        View root = activity.getWindow().getDecorView();
        Start.until(() -> shown(root, R.id.crew_number).contains(crew.get("car_number").getAsString()));
        assertTrue(shown(root, R.id.driver_name_0).contains(crew.get("driver_name").getAsString()));
    }

    /** Waits until the server gives the order a crew; returns that crew. */
    private static JsonObject assignedCrew(String token, String order) throws Exception {
        JsonObject[] data = new JsonObject[1];
        Start.until(() -> (data[0] = callQuietly("getOrderStateRequest", token, order)).has("crew_info")
                && data[0].get("crew_info").isJsonObject());
        return data[0].getAsJsonObject("crew_info");
    }

    /** The texts of the shown views with the id. */
    private static String shown(View v, int id) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i), id));
        return b.toString();
    }

    private static JsonObject callQuietly(String method, String token, String body) {
        try {
            return call(method, token, body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the server's API as the client; returns the answer's data. */
    private static JsonObject call(String method, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TaxiServer.HTTP_PORT
                + "/taxi_caller_api/v1/" + method + "?auth_token=" + token).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
    }
}
