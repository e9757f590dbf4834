package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import auth.AuthManager;
import server.TaxiServer;

/** Test set-up through the app's own API client: a signed-in client and a ride finished on the stand-in server. */
public final class Rides {

    private Rides() {
    }

    /** Starts the stand-in server on the app's ports, waiting while another run holds them. */
    public static TaxiServer startServer(long stepMillis) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, stepMillis);
            } catch (java.net.BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Signs the phone in with the code the server sent and keeps the token as the app does. */
    public static String signIn(TaxiServer server, String phone) {
        ApiClient api = ApiClient.getInstance();
        api.authorizeByPhone(null, phone, null, null, true);
        JsonObject answer = api.authorize(null, phone, server.lastCode(phone), null, null, null, false).body();
        String token = answer.getAsJsonObject("data").get("auth_token").getAsString();
        AuthManager.getInstance().saveToken(token);
        return token;
    }

    /** Orders a ride across town and waits until the server finishes it; answers its id. */
    public static long finishedRide(String token) {
        JsonObject order = new JsonObject();
        JsonArray addresses = new JsonArray();
        addresses.add(point(55.751, 37.618));
        addresses.add(point(55.761, 37.640));
        order.add("addresses", addresses);
        order.addProperty("crew_group_id", 1);
        ApiClient api = ApiClient.getInstance();
        long id = api.createOrder(token, UUID.randomUUID().toString(), order).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        waitFor(() -> "finished".equals(api.getOrderState(token, String.valueOf(id), false, null, false, false, false, false, null, null)
                .body().getAsJsonObject("data").get("state").getAsString()));
        return id;
    }

    /** Runs the main looper until the condition holds (RxJava io work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > 20_000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject point(double lat, double lon) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat);
        p.addProperty("lon", lon);
        return p;
    }
}
