package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import api.ApiClient;
import app.customization.CustomizationCache;
import app.order.OrderProvider;
import bradadex.cache.BradaDexProvider;
import clientinfo.ClientInfoManager;
import database.HistoryDatabase;
import guides.GuidesProvider;
import ordershistory.OrdersHistoryScreen;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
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
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        TaxiServer server = server(15_000);
        run(server, "+79001119999", 0, new File("target/screens"));
        server.stop();
    }

    /**
     * Runs the app from the manifest's launcher as a user reaches the main screen: the server's first city (the
     * stand-in server's one service needs no choice), the log-in by phone (+7 and ten digits) and the code it sent.
     */
    public static MainActivity mainScreen(TaxiServer server, String phone) throws Exception {
        return mainScreen(server, phone, 0);
    }

    /** As mainScreen(server, phone), the user picking the city at the position given on the city list. */
    public static MainActivity mainScreen(TaxiServer server, String phone, int city) throws Exception {
        return (MainActivity) run(server, phone, city, null);
    }

    /**
     * Opens the launcher and each screen the app opens next, doing the user's part on the city list and, given a
     * phone, on the log-in, until the main screen (given a phone) or a screen that opens no other one;
     * saves each screen shown as a PNG in dir, if given (the main screen once its map has crews). Answers the
     * screen it stopped on.
     */
    private static Activity run(TaxiServer server, String phone, int city, File dir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; ; n++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            if (phone != null && screen instanceof MainActivity) {
                while (shadowOf(app).getNextStartedActivity() != null) { // any other screen opened on the way
                }
                if (dir != null) { // shown once the map has the server's crews
                    until(() -> screen.findViewById(R.id.osm_map_view) instanceof MapView && ((MapView) screen
                            .findViewById(R.id.osm_map_view)).getOverlays().stream().anyMatch(o -> o instanceof Marker));
                    save(screen, n, dir);
                }
                return screen;
            }
            if (screen instanceof SelectCityActivity) {
                RecyclerView cities = screen.findViewById(R.id.select_city_recycler);
                tap(cities.findViewHolderForAdapterPosition(city).itemView.findViewById(R.id.item_city_title));
            } else if (screen instanceof AuthActivity && phone != null) {
                logIn((AuthActivity) screen, server, phone);
            }
            try {
                intent = started();
                while (intent.getComponent() == null) { // a system screen (a chooser, a picker): the user comes back
                    System.out.println("outside the app: " + intent);
                    intent = started();
                }
            } catch (AssertionError quiet) { // the last screen
                intent = null;
            }
            if (dir != null) {
                save(screen, n, dir);
            }
            if (intent == null || n == 20) {
                return screen;
            }
        }
    }

    /** Types the phone (its ten digits) on the log-in screen, then the code the server sent, and saves the profile with a name. */
    private static void logIn(AuthActivity auth, TaxiServer server, String phone) {
        ((EditText) auth.findViewById(R.id.auth_view_phone_value)).setText(phone.substring(2));
        tap(auth.findViewById(R.id.auth_view_privacy_accept));
        tap(auth.findViewById(R.id.auth_view_start_auth));
        until(() -> auth.view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        for (char digit : server.lastCode(phone).toCharArray()) {
            tap(auth.findViewById(auth.getResources().getIdentifier("auth_view_button_" + digit, "id", auth.getPackageName())));
        }
        until(() -> auth.view.getDisplayState() == AuthView.DisplayState.PROFILE);
        ((EditText) auth.findViewById(R.id.auth_view_user_name_info_value)).setText("Anna");
        tap(auth.findViewById(R.id.auth_view_update_profile));
    }

    /**
     * Opens the side menu on the main screen by a tap on its button (once a drawer sliding in or out has settled, unless
     * it is open) and, once the drawer has slid in, taps the item (the menu swiped to it where it lies out of view); answers the screen
     * the app opens.
     */
    public static Intent menuItem(MainActivity main, int item) {
        tapMenuItem(main, item);
        Intent next = started();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) { // the main screen's own request
            next = started();
        }
        return next;
    }

    /** As menuItem, for an item that opens no screen: the side menu opened and the item tapped. */
    public static void tapMenuItem(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View root = drawer.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> { // an item's tap closes the drawer: it slides out as frames are drawn, till its drag helper rests
            root.draw(frame);
            return ReflectionHelpers.<androidx.customview.widget.ViewDragHelper>getField(drawer, "mLeftDragger")
                    .getViewDragState() == androidx.customview.widget.ViewDragHelper.STATE_IDLE;
        });
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            tap(main.findViewById(R.id.taxi_company_logo_clickable));
        }
        until(() -> { // the host draws no frames: the drawer slides on as each frame is drawn
            root.draw(frame);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        View view = main.findViewById(item);
        View list = find(drawer.findViewById(R.id.nav_view), v -> v instanceof ScrollView);
        if (find(list, view::equals) != null) {
            int[] at = new int[2], box = new int[2];
            view.getLocationInWindow(at);
            list.getLocationInWindow(box);
            int below = at[1] + view.getHeight() - Math.min(box[1] + list.getHeight(), root.getHeight()), above = box[1] - at[1];
            if (below > 0 || above > 0) {
                swipe(root, list.getWidth() / 2f, below > 0 ? below + 8 : -above - 8);
            }
        }
        tap(view);
    }

    /** Opens the orders history from the side menu and taps its first order; answers the history showing its detail. */
    public static OrdersHistoryActivity historyOrder(MainActivity main) {
        OrdersHistoryActivity history = open(OrdersHistoryActivity.class, menuItem(main, R.id.nav_item_orders_history));
        RecyclerView[] list = new RecyclerView[1]; // the list's view is added once the screen has its state
        until(() -> (list[0] = history.findViewById(R.id.history_recycler)) != null && list[0].getChildCount() > 0);
        tap(list[0].getChildAt(0));
        until(() -> history.presenter.getScreenState() == OrdersHistoryScreen.ORDER_DETAIL);
        return history;
    }

    /**
     * Ends what a test left on screen (a test's tear-down, first), as the end of its process would: each window's screen
     * paused, stopped and destroyed, and every window (screens, dialogs, popups, snackbars on them) removed, so no frame
     * of it is laid out in the next test.
     */
    public static void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) { // the screens first: they close their own dialogs
            View root = windows.getRootView(name);
            Object owner = root != null && root.getClass().getSimpleName().equals("DecorView") // a screen's window has it as context
                    ? ((Window) ReflectionHelpers.getField(root, "mWindow")).getContext() : null; // (AppCompat wraps the callback)
            if (owner instanceof Activity && !((Activity) owner).isDestroyed()) {
                Activity screen = (Activity) owner;
                if (screen.isResumed()) instrumentation.callActivityOnPause(screen);
                if (!ReflectionHelpers.<Boolean>getField(screen, "mStopped")) {
                    ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performStop",
                            ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test ended"));
                }
                windows.removeView(root, true);
                instrumentation.callActivityOnDestroy(screen);
            }
        }
        for (String name : windows.getViewRootNames()) { // dialogs, popups and the screens' windows left
            View root = windows.getRootView(name);
            if (root != null) windows.removeView(root, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the orders the main screen's polls kept (a test's tear-down): a later test's start would open them. */
    public static void dropOrders() {
        for (CreatedOrder order : new ArrayList<>(CreatedOrders.getInstance().getOrders())) {
            CreatedOrders.getInstance().remove(order);
        }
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
     * networks and, as in a fresh install, has no service or city chosen yet, no address saved, no order's details kept
     * and the start guide to show (the news screen's discounts tab picks the discounts guide).
     */
    public static TaxiServer server(long stepMillis) throws Exception {
        nameNetworks(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(VtmSelector.class, "instance", null);
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "instance", null); // no addresses saved yet
        ReflectionHelpers.setStaticField(OrdersHistoryMapper.class, "instance", null); // its details are kept by order id, which a new server reuses
        GuidesProvider.getInstance().closeGuides();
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

    /**
     * Selects the service until the app's cached data is ready, then logs the phone in; answers the token. The start's
     * loader is new, as in a fresh process, and loads before the log-in.
     */
    public static String loggedIn(TaxiServer server, String phone) {
        ReflectionHelpers.setStaticField(InitialDataLoader.class, "instance", null);
        selectService();
        until(() -> Boolean.TRUE.equals(InitialDataLoader.getInstance().getCacheReadySubject().getValue()));
        return logIn(server, phone);
    }

    /**
     * The service selected and the phone logged in, in the list's first city as the city list sets it, with a filled
     * profile; the start's loader has loaded nothing, as in a fresh process (after an order ended it stays done with no
     * orders, and the next start went to News). Answers the token.
     */
    public static String client(TaxiServer server, String phone) {
        ReflectionHelpers.setStaticField(InitialDataLoader.class, "instance", null);
        selectService();
        String token = logIn(server, phone);
        VtmSelector vtms = VtmSelector.getInstance();
        vtms.setSelectedCity(vtms.getSelectedVtmInGroup().getCities().get(0));
        vtms.selectCityInAllVtms(vtms.getSelectedCity());
        ClientInfoManager.getInstance().updateClientInfo("Anna", "anna@example.com", null, null, null, null).blockingGet();
        return token;
    }

    /** Idles the main looper in step with the clock until the condition holds (io work runs on real threads); fails after 60 s. */
    public static void until(BooleanSupplier condition) {
        for (int waited = 0; waited < 60_000; waited += 50) {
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

    /** The screen the app opens next (its intent), running the app until it does; fails after 60 s. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        try {
            until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no screen opened");
        }
        return next[0];
    }

    /** Opens the launcher's screen as a new start does; answers the screen it opens (past the start's own permission request). */
    public static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As launch(), the launcher's screen opened by the intent given (a restart's). */
    public static Intent launch(Intent start) {
        Robolectric.buildActivity(InitialActivity.class, start).setup();
        Intent next = started();
        while (next.getComponent() == null) {
            next = started();
        }
        return next;
    }

    /** Builds the screen that the intent starts, asserting it is the given one. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first view under root (root included, depth first) that matches. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Predicate<View> match) {
        if (match.test(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether a finger put down at x, y (in the window) lands on the map: no view beside it that takes a tap shows there. */
    private static boolean onMap(View root, View map, float x, float y) {
        return find(root, v -> {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            return v.isShown() && v.isClickable() && x >= at[0] && x < at[0] + v.getWidth() && y >= at[1] && y < at[1] + v.getHeight()
                    && find(v, map::equals) == null && find(map, v::equals) == null;
        }) == null;
    }

    /**
     * Moves the main screen's map pin to the point by a finger: the map (whichever kind) dragged until the point lies under
     * the pin's foot and the departure takes the title (the map comes half a second after the screen), in drags of a few
     * hundred pixels over the map above the pin's address, which takes a touch (again while the address hasn't come, as
     * the app's start re-centres the map on timers of its own); the drag's length is read off the map's own conversion of
     * its pixels to degrees.
     */
    public static void dragPin(Activity main, MapGeoPosition point, String title) {
        View root = main.getWindow().getDecorView(), pin = main.findViewById(R.id.pre_screen_position_pin);
        until(() -> find(root, MapViewBase.class::isInstance) != null
                && ((MapViewBase) find(root, MapViewBase.class::isInstance)).screenToGeoPosition(0, 0) != null);
        MapViewBase map = find(root, MapViewBase.class::isInstance);
        long[] moved = {0};
        until(() -> {
            AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
            if (departure != null && title.equals(departure.getTitle())) return true;
            if (System.currentTimeMillis() - moved[0] > 5_000) { // the map dragged on until the point is under the pin's foot
                int[] foot = new int[2], at = new int[2];
                pin.getLocationInWindow(foot);
                map.getLocationInWindow(at);
                float x = foot[0] + pin.getWidth() / 2f - at[0], y = foot[1] + pin.getHeight() - at[1];
                MapGeoPosition here = map.screenToGeoPosition(x, y), right = map.screenToGeoPosition(x + 100, y),
                        below = map.screenToGeoPosition(x, y + 100);
                float dx = Math.round((here.getLongitude() - point.getLongitude()) / (right.getLongitude() - here.getLongitude()) * 100),
                        dy = Math.round((here.getLatitude() - point.getLatitude()) / (below.getLatitude() - here.getLatitude()) * 100);
                float stepX = Math.max(-300, Math.min(300, dx)), stepY = Math.max(-200, Math.min(200, dy));
                float startX = 360 - stepX / 2, startY = foot[1] - 140 - stepY / 2; // on the map, above the pin's top
                for (int i = 0; i < 12 && !onMap(root, map, startX, startY); i++) startY += 80; // or below what lies over it there
                drag(root, startX, startY, stepX, stepY);
                moved[0] = stepX == dx && stepY == dy ? System.currentTimeMillis() : 0;
            }
            return false;
        });
    }

    /**
     * A finger's tap on the view: a down and then an up at its centre, sent to its window through the decor view's
     * dispatchTouchEvent, so the touch meets what a finger meets there (a view above it, a container that takes it).
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at the point (x, y) of the window whose decor view is root, as tap(view) sends it. */
    public static void tap(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        event = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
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

    /**
     * Opens the crew selection screen that the order button started, which sends the order (frames following the test's
     * clock: the search animation never ends); answers the order as the server stores it.
     */
    public static JsonObject sentOrder() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        open(ru.zenrenix.taxophone.view.activities.SelectCrewActivity.class, started());
        until(() -> OrderProvider.getInstance().getActiveOrder() != null);
        return orderState(auth.AuthManager.getInstance().getAccessToken(), OrderProvider.getInstance().getActiveOrder().getOrderId());
    }

    /** Makes an order for the client from Tverskaya 1 to Arbat 10 through the app's API client; answers its id. */
    public static long order(String token) {
        JsonObject order = JsonParser.parseString("{\"crew_group_id\": 1, \"addresses\": [{\"address\": \"Тверская улица, 1\","
                + " \"city\": \"Москва\", \"lat\": 55.7573, \"lon\": 37.6139}, {\"address\": \"улица Арбат, 10\", \"city\": \"Москва\","
                + " \"lat\": 55.7510, \"lon\": 37.5960}]}").getAsJsonObject();
        return ApiClient.getInstance().createOrder(token, UUID.randomUUID().toString(), order).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
    }

    /** Makes an order and waits until the server finishes it (a server of short steps); answers its id. */
    public static long finishedRide(String token) {
        long id = order(token);
        until(() -> "finished".equals(orderState(token, id).get("state").getAsString()));
        return id;
    }

    /** The order as the server holds it now (its state request's data). */
    public static JsonObject orderState(String token, long id) {
        return ApiClient.getInstance().getOrderState(token, String.valueOf(id), false, null, false, false, false, false, null, null)
                .body().getAsJsonObject("data");
    }

    /** Saves the screen as the n-th PNG in dir and prints its path; a screen that only routes shows nothing. */
    private static void save(Activity screen, int n, File dir) throws Exception {
        View root = screen.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + n + ": " + png.getAbsolutePath());
    }

    /**
     * A finger's slow swipe up by dy pixels (down if negative) from the middle of the window at x (down, moves of a few
     * pixels, up, through the decor view), as a user scrolls a list to what lies below (above).
     */
    public static void swipe(View root, float x, float dy) {
        swipe(root, x, root.getHeight() / 2f, dy, false);
    }

    /**
     * A finger's drag from (x, y) by (dx, dy) pixels (down, moves of a few pixels, a rest, up, through the decor view), as a
     * user drags the map to put a place under the pin; any direction.
     */
    public static void drag(View root, float x, float y, float dx, float dy) {
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 8) + 1;
        long down = SystemClock.uptimeMillis(), t = down;
        MotionEvent event = MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        for (int i = 1; i <= steps; i++) {
            event = MotionEvent.obtain(down, t += 50, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        event = MotionEvent.obtain(down, t += 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0); // the finger rests: no fling
        root.dispatchTouchEvent(event);
        event.recycle();
        event = MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * As swipe, the finger going down on the view's centre (a panel's card) rather than the window's middle, and the app
     * running between its moves (the panel laid out at each), as a finger's moves come over time.
     */
    public static void drag(View view, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        swipe(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, dy, true);
    }

    private static void swipe(View root, float x, float y, float dy, boolean frames) {
        float step = Math.signum(dy) * 8;
        long down = SystemClock.uptimeMillis(), t = down;
        MotionEvent event = MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        int steps = (int) Math.ceil(Math.abs(dy) / 8) + 4; // a few more than the touch slop takes
        for (int i = 1; i <= steps; i++) {
            event = MotionEvent.obtain(down, t += 100, MotionEvent.ACTION_MOVE, x, y - step * i, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            if (frames) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        event = MotionEvent.obtain(down, t + 500, MotionEvent.ACTION_UP, x, y - step * steps, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A finger's quick swipe sideways by dx pixels (to the right if positive) across the middle of the view (down, moves,
     * up, through its window's decor view), as a user turns a pager's page: a swipe right brings the page on the left.
     */
    public static void swipeSideways(View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f - dx / 2, y = at[1] + view.getHeight() / 2f, step = Math.signum(dx) * 24;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis(), t = down;
        MotionEvent event = MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        int steps = (int) Math.ceil(Math.abs(dx) / 24);
        for (int i = 1; i <= steps; i++) {
            event = MotionEvent.obtain(down, t += 16, MotionEvent.ACTION_MOVE, x + step * i, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        event = MotionEvent.obtain(down, t + 16, MotionEvent.ACTION_UP, x + step * steps, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Restarts the app as in a new process: its screens end, the app's resources take the device's language again, the
     * app's singletons (a class's static field of its own type) are dropped, the objects it keeps in other static fields
     * are made as new and its static lists and maps emptied, and the Application is created again; the prefs and files
     * are kept. The Application is kept where the app holds it: a new process has it before any class reads it.
     */
    public static void newProcess() throws Exception {
        closeScreens();
        Resources resources = RuntimeEnvironment.getApplication().getResources(); // a language applied stays in them
        Configuration device = new Configuration(resources.getConfiguration());
        device.setLocales(Resources.getSystem().getConfiguration().getLocales());
        resources.updateConfiguration(device, resources.getDisplayMetrics());
        Path root = Paths.get("src/main/java");
        Set<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".java") || f.endsWith(".kt"))
                    .map(f -> f.replaceAll("\\.(java|kt)$", "").replace('/', '.')).collect(Collectors.toSet());
        }
        for (String name : names) {
            try {
                dropStatics(Class.forName(name, false, Start.class.getClassLoader()), names);
            } catch (ClassNotFoundException | LinkageError notCompiled) { // a pending file, or a Kotlin file of other names
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * A finger's tap on the view after which the app restarts itself (the launcher's start asked, then Runtime.exit): the
     * process's end is the host's part, so the exit is refused where the app asks it and the process ends as newProcess
     * ends it. Opens the restart's start in the new process and answers the screen it opens, as launch() does.
     */
    private static Intent restartAfter(View view) throws Exception {
        Intent restart;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the host ends the process");
            }
        });
        try {
            tap(view);
            restart = started();
        } finally {
            System.setSecurityManager(null);
        }
        newProcess();
        return launch(restart);
    }

    /**
     * A client signed in on the main screen starts again in a new process (the first run's guide closed), picks the city at
     * the city list's position in the settings, and the app restarts itself: answers the screen the restart's start opens.
     */
    public static Intent cityPickedInTheSettings(TaxiServer server, String phone, int position) throws Exception {
        mainScreen(server, phone);
        newProcess();
        tap(open(GuidesActivity.class, launch()).findViewById(R.id.guides_close));
        tap(open(SettingsActivity.class, menuItem(open(MainActivity.class, started()), R.id.nav_item_settings))
                .findViewById(R.id.layout_settings_change_city_clickable));
        RecyclerView cities = open(SelectCityActivity.class, started()).findViewById(R.id.select_city_recycler);
        return restartAfter(cities.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_city_title));
    }

    /** newProcess's part for one class of the app and its nested classes. */
    private static void dropStatics(Class<?> type, Set<String> app) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getType().isPrimitive()) continue;
            field.setAccessible(true);
            if (!Modifier.isFinal(field.getModifiers())) {
                if (field.getType() == type && !Application.class.isAssignableFrom(type)) field.set(null, null);
                continue;
            }
            Object kept = field.get(null);
            if (kept instanceof Collection || kept instanceof Map) {
                try {
                    if (kept instanceof Collection) ((Collection<?>) kept).clear(); else ((Map<?, ?>) kept).clear();
                } catch (UnsupportedOperationException constant) {
                }
            } else if (kept != null && !(kept instanceof Enum) && app.contains(kept.getClass().getName().replaceAll("\\$.*", ""))) {
                Object fresh;
                try {
                    Constructor<?> make = kept.getClass().getDeclaredConstructor();
                    make.setAccessible(true);
                    fresh = make.newInstance();
                } catch (ReflectiveOperationException none) { // made from arguments: a constant
                    continue;
                }
                for (Class<?> c = kept.getClass(); c != Object.class; c = c.getSuperclass()) {
                    for (Field state : c.getDeclaredFields()) {
                        if (Modifier.isStatic(state.getModifiers())) continue;
                        state.setAccessible(true);
                        state.set(kept, state.get(fresh));
                    }
                }
            }
        }
        for (Class<?> nested : type.getDeclaredClasses()) {
            dropStatics(nested, app);
        }
    }

    /**
     * From the main screen of the phone's client, logs out as a user does (the profile, its menu's "log out", yes) and
     * answers the log-in screen the start then opens.
     */
    public static AuthActivity logOut(TaxiServer server, String phone) throws Exception {
        ru.zenrenix.taxophone.ui.user_info.UserInfoActivity profile = open(ru.zenrenix.taxophone.ui.user_info.UserInfoActivity.class,
                menuItem(mainScreen(server, phone), R.id.menu_header_clickable));
        until(() -> ClientInfoManager.getInstance().getCurrentClientInfo() != null);
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // the main screen's own, if any
        tap(profile.findViewById(R.id.standard_top_bar).findViewById(R.id.action)); // the menu with "log out"
        View exit = profile.findViewById(R.id.top_menu_layout_account_exit);
        until(() -> exit.isShown() && exit.getWidth() > 0);
        tap(exit);
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != shown);
        tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        until(() -> !auth.AuthManager.getInstance().hasToken());
        open(ru.zenrenix.taxophone.view.activities.load.InitialActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Intent next = started();
        while (next.getComponent() == null) { // the start's own permission request
            next = started();
        }
        return open(AuthActivity.class, next);
    }

    /**
     * Opens the payment methods from the main screen's side menu, once its loading of the cards (a dialog over the list)
     * has ended, as a user waits for it: the cards' answer builds the list anew.
     */
    public static ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity paymentMethods(MainActivity main) {
        ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity payments =
                open(ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity.class, menuItem(main, R.id.nav_item_payment_methods));
        until(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        return payments;
    }

    /**
     * The order button on the form, then on past the tariff's options; the checks' offers answered: the client's cashless
     * account, yes, and the bonus account, no.
     */
    public static void orderPastTheChecks(Activity main) throws InterruptedException {
        tap(main.findViewById(R.id.footer_button));
        frames(main);
        tap(main.findViewById(R.id.footer_button));
        answer(main.getString(R.string.app_yes));
        answer(main.getString(R.string.app_no));
    }

    /** Taps the button with the text on the topmost dialog shown that has one (a finger's tap on the dialog's window). */
    public static void answer(String button) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View found = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), v -> v instanceof android.widget.Button
                    && v.isShown() && button.contentEquals(((TextView) v).getText())) : null;
            if (found != null) {
                tap(found);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + button);
    }

    /**
     * Runs the app for a moment of its clock (1.5 s), as the panels' transitions take, drawing the screen's window at each
     * step as a device does (the host draws no frames, and a pager scrolls to its page as it is drawn).
     */
    public static void frames(Activity screen) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(frame);
            Thread.sleep(100);
        }
    }
}
