package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import server.TaxiServer;
import settings.AuthPrefs;
import startup.InitialDataLoader;
import tellato.VtmSelector;

/** A client logged in through the app's own sign-in, with an order made on the replacement server. */
public final class ActiveOrder {
    private ActiveOrder() {
    }

    /** Starts the replacement server, waiting while another run on this machine holds its ports. */
    public static TaxiServer startServer() throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 60_000);
            } catch (java.net.BindException e) {
                if (tries == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** Selects the server's one taxi service, logs the phone in as the app does (code asked, then sent back); returns the token. */
    public static String login(TaxiServer server, String phone) {
        VtmSelector.getInstance().loadGroupInfo(true).blockingAwait();
        VtmSelector.getInstance().handleAutoSelection();
        InitialDataLoader.getInstance().loadVtmData(VtmSelector.getInstance().getSelectedVtmInGroup());
        ApiClient.getInstance().authorizeByPhone(null, phone, null, null, true);
        new AuthRequests().authorize(phone, server.lastCode(phone), null, null, false);
        return AuthPrefs.getAuthToken();
    }

    /** Makes an order for the client from Tverskaya 1 to Arbat 10 through the server's API; returns its id. */
    public static long create(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TaxiServer.HTTP_PORT
                + "/taxi_caller_api/v1/getCreateOrderRequest?auth_token=" + token).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"crew_group_id\": 1, \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139},"
                    + " {\"lat\": 55.7510, \"lon\": 37.5960}]}").getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        return answer.getAsJsonObject("data").get("order_id").getAsLong();
    }

    /** Runs the main looper in step with the clock until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long waited = 0; waited < timeoutMillis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
