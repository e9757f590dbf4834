/*
 * Starts one local TaxiServer for the class, points CardApiClient's payment gate service at it,
 * and runs the gate flow through the app's client and CardPaymentAdapter. A large payment goes
 * through create, a refused confirm, a confirm with the code the server issued, and a fetch by
 * order id. A small payment comes back pending with nothing to confirm. The server is static and
 * shared, so the two tests use different order ids.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.CardApiClient;
import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import security.CertificateTrustManager;
import server.TaxiServer;

/**
 * An order payment at the payment gate through the app's CardApiClient, over TLS that trusts the
 * app's bundled root certificate, read by CardPaymentAdapter as the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentGateTest {

    /**
     * Local ports for the server's HTTPS and HTTP listeners; the client below connects only to the
     * HTTPS one.
     */
    private static final int HTTPS_PORT = 28443, HTTP_PORT = 28088;
    private static final String APP = "app-test";

    /**
     * Started in startServer and stopped in stopServer, so it stays up for the whole class.
     */
    private static TaxiServer server;
    /**
     * Parses gate replies with the adapter registered, the same way the app does.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(CardPayment.class, new CardPaymentAdapter()).create();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TaxiServer.start(HTTPS_PORT, HTTP_PORT, 60_000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test calls this first because it replaces the service held by the CardApiClient
     * singleton. That way no test depends on another one having run.
     */
    private static void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CertificateTrustManager trustManager = new CertificateTrustManager(context, new int[]{R.raw.tm_ca_root_cert});
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(ssl.getSocketFactory(), trustManager.getX509TrustManager())
                .hostnameVerifier((host, session) -> true)
                .build();
        // The base URL ends in a slash so Retrofit resolves the service's relative paths under
        // gate/v1.
        CardApiClient.getInstance().injectPaymentGateService(new Retrofit.Builder()
                .baseUrl("https://127.0.0.1:" + HTTPS_PORT + "/gate/v1/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PaymentGateService.class));
    }

    /**
     * Builds the body by string concatenation. The amount is a Java double, so 6000 is sent as
     * 6000.0.
     */
    private static JsonObject payment(double amount, String orderId) {
        return JsonParser.parseString("{\"data\":{\"type\":\"order_payments\",\"attributes\":{\"amount\":" + amount
                + ",\"order_id\":\"" + orderId + "\"}}}").getAsJsonObject();
    }

    private static JsonObject confirmBody(String code) {
        return JsonParser.parseString("{\"meta\":{\"confirm_code\":\"" + code + "\"}}").getAsJsonObject();
    }

    @Test
    public void largePaymentWaitsForCodeAndFinishesWhenConfirmed() throws Exception {
        connect();
        Response<JsonObject> created = CardApiClient.getService().requestPayment("card-1", APP, payment(6000, "7001"));
        CardPayment waiting = gson.fromJson(created.body(), CardPayment.class);
        assertTrue(waiting.isWaitingConfirmation());
        assertEquals("amount", waiting.getConfirmation());
        assertTrue(waiting.getConfirmationPath().endsWith("order_payments/" + waiting.getPaymentId() + "/confirm"));
        assertNotNull(waiting.getCreated());
        assertNull(waiting.getFinished());

        // A code the server did not issue is refused, and the payment is still waiting when the
        // real code is sent next.
        Response<JsonObject> wrong = CardApiClient.getService().confirmPayment(APP, waiting.getPaymentId(), confirmBody("000000x"));
        assertFalse(wrong.isSuccessful());

        Response<JsonObject> confirmed = CardApiClient.getService().confirmPayment(APP, waiting.getPaymentId(),
                confirmBody(server.lastGateCode(APP)));
        CardPayment done = gson.fromJson(confirmed.body(), CardPayment.class);
        assertTrue(done.isSuccessful());
        assertNotNull(done.getFinished());
        // Once the payment is confirmed, no confirmation kind is left on it.
        assertNull(done.getConfirmation());

        // Fetching by order id returns the same payment id, now marked successful.
        CardPayment fetched = gson.fromJson(CardApiClient.getService().fetchOrderPayment(APP, "7001").body(), CardPayment.class);
        assertEquals(waiting.getPaymentId(), fetched.getPaymentId());
        assertTrue(fetched.isSuccessful());
    }

    @Test
    public void smallPaymentNeedsNoConfirmation() throws Exception {
        connect();
        CardPayment payment = gson.fromJson(CardApiClient.getService().requestPayment("card-1", APP, payment(300, "7002")).body(),
                CardPayment.class);
        // At this amount the gate asks for no confirmation, and the payment is pending straight
        // after creation.
        assertTrue(payment.isPending());
        assertNull(payment.getConfirmation());
    }
}
