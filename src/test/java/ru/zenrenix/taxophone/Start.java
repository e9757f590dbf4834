package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import api.ApiClient;
import app.customization.CustomizationCache;
import bradadex.cache.BradaDexProvider;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import server.TaxiServer;
import settings.AuthPrefs;
import startup.InitialDataLoader;
import tellato.VtmSelector;

/**
 * The host's part of the start (README): starts the replacement server, opens the manifest's
 * launcher activity through the app's own Application, follows each screen the app opens and
 * saves it as a PNG in target/screens, printing each file's path. Its static methods are the tests' set-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        TaxiServer server = server(15_000);
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null && n <= 20; n++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            try {
                intent = started();
            } catch (AssertionError quiet) { // the last screen
                intent = null;
            }
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) { // a screen that only routes shows nothing
                File png = new File(dir, String.format("%02d-%s.png", n, screen.getSimpleName()));
                save(root, png);
                System.out.println("screen " + n + ": " + png.getAbsolutePath());
            }
        }
        server.stop();
    }

    /**
     * The host's networks get the type names a device gives them (Robolectric leaves them null),
     * as the app tells Wi-Fi and mobile apart by name.
     */
    public static void nameNetworks(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /**
     * Starts the replacement server on the app's ports (tests run in their own network namespace); names the host's
     * networks and, as in a fresh process, has no service or city chosen yet.
     */
    public static TaxiServer server(long stepMillis) throws Exception {
        nameNetworks(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(VtmSelector.class, "instance", null);
        return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, stepMillis);
    }

    /**
     * Logs the phone in through the app's own auth requests as the login screen does (code asked, then the code the
     * server sent) and loads the client's info and gate owner as the start does; answers the token.
     */
    public static String logIn(TaxiServer server, String phone) {
        AuthRequests auth = new AuthRequests();
        auth.resendCode(phone, null);
        auth.authorize(phone, server.lastCode(phone), null, null, false);
        ClientInfoManager.getInstance().loadClientInfo().blockingGet();
        InitialDataLoader.getInstance().savePaymentGateOwner(
                ClientInfoManager.getInstance().getClientInfo().getPaymentGateOwnerId());
        return AuthPrefs.getAuthToken();
    }

    /** Loads the company's services, selects the first one and its first city and loads its data, as the start does. */
    public static VtmInfo selectService() {
        VtmSelector selector = VtmSelector.getInstance();
        selector.loadGroupInfo(true).blockingAwait();
        VtmInfo vtm = selector.getUniqueVtms().get(0);
        selector.setSelectedVtm(vtm);
        selector.selectVtm(vtm);
        selector.selectCityInAllVtms(vtm.getCities().get(0));
        InitialDataLoader.getInstance().loadVtmData(vtm);
        until(() -> BradaDexProvider.getInstance().findTimestamped(vtm) != null
                && CustomizationCache.getInstance().getCustomization() != null);
        return vtm;
    }

    /** Idles the main looper in step with the clock until the condition holds (io work runs on real threads); fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        for (int waited = 0; waited < 20_000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The screen the app opens next (its intent), running the app until it does; fails after 20 s. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        try {
            until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no screen opened");
        }
        return next[0];
    }

    /** Builds the screen that the intent starts, asserting it is the given one. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** True when a shown TextView under root contains the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && String.valueOf(((TextView) root).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Makes an order for the client from Tverskaya 1 to Arbat 10 through the app's API client; answers its id. */
    public static long order(String token) {
        JsonObject order = JsonParser.parseString("{\"crew_group_id\": 1, \"addresses\": [{\"lat\": 55.7573, \"lon\": 37.6139},"
                + " {\"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        return ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), order).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
    }

    /** Makes an order and waits until the server finishes it (a server of short steps); answers its id. */
    public static long finishedRide(String token) {
        long id = order(token);
        until(() -> "finished".equals(ApiClient.getInstance().getOrderState(token, String.valueOf(id), false, null, false,
                false, false, false, null, null).body().getAsJsonObject("data").get("state").getAsString()));
        return id;
    }

    private static void save(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
