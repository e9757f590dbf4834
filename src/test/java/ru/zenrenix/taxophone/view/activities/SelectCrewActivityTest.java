package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;

/**
 * The start opens the client's one active order on the tracking screen, which shows the crew the server
 * assigned as the order's state polls bring it; from there the client writes to the driver or cancels the order.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCrewActivityTest {
    private TaxiServer server;
    private String token;
    private String order;
    private SelectCrewActivity activity;
    private View root;

    /** The client, logged in with a filled profile, has an order and starts the app: it opens that order. */
    @Before
    public void setUp() throws Exception {
        server = Start.server(15_000);
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        token = Start.client(server, "79001110001");
        order = "{\"order_id\": " + Start.order(token) + "}";

        Robolectric.buildActivity(InitialActivity.class).setup();
        activity = Start.open(SelectCrewActivity.class, Start.started());
        root = activity.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    @Test
    public void startOpensTheActiveOrderWithItsCrew() throws Exception {
        JsonObject crew = assignedCrew();
        Start.until(() -> shown(root, R.id.crew_number).contains(crew.get("car_number").getAsString()));
        assertTrue(shown(root, R.id.driver_name_0).contains(crew.get("driver_name").getAsString()));
    }

    /**
     * Once a crew has the order, the chat button opens the chat, whose field and quick answers lie within the window, and
     * a message typed there reaches the server.
     */
    @Test
    public void chatSendsTheMessageToTheDriver() {
        assignedCrew();
        View chat = activity.findViewById(R.id.chat_button);
        Start.until(chat::isShown);
        Start.tap(chat.findViewById(R.id.chat_button_clickable));
        EditText[] message = new EditText[1];
        Start.until(() -> (message[0] = activity.findViewById(R.id.message_txt)) != null && message[0].isShown());
        RecyclerView answers = activity.findViewById(R.id.answers_templates_recycler);
        Start.until(() -> message[0].getWidth() > 0 && answers.getChildCount() > 1 && answers.getChildAt(1).getWidth() > 0); // laid out
        assertTrue(inWindow(message[0]) && message[0].getWidth() > root.getWidth() / 2);
        // the answers' list, which scrolls sideways for the rest, shows its first two whole
        assertTrue(inWindow(answers) && inWindow(answers.getChildAt(0)) && inWindow(answers.getChildAt(1)));
        Start.tap(message[0]);
        message[0].setText("Я у второго подъезда");
        Start.tap(activity.findViewById(R.id.send_message));

        Start.until(() -> call("getChatMessagesByOrderRequest", order).toString().contains("Я у второго подъезда"));
        activity.onBackPressed(); // the user closes the chat
        Start.until(() -> activity.findViewById(R.id.order_cancel_button) != null
                && activity.findViewById(R.id.order_cancel_button).isShown()); // the order can be cancelled again, once the chat's close puts the crew card back
    }

    /** The panel dragged up by the crew card shows the order's detail, whose route row a finger's tap opens for editing. */
    @Test
    public void theDetailsRouteRowOpensTheRouteEdit() throws Exception {
        assignedCrew();
        View[] crew = new View[1];
        View detail = activity.findViewById(R.id.order_detail_view);
        Start.until(() -> (crew[0] = Start.find(root, v -> v.getId() == R.id.crew_number && v.isShown()
                && ((TextView) v).length() > 0)) != null && !detail.isShown()); // the crew's car number, the panel at its state
        Start.frames(activity); // its transition ends
        Start.drag(crew[0], 600); // the panel up by its crew card
        Start.frames(activity);
        View row = activity.findViewById(R.id.track_clickable);
        Start.until(row::isShown);
        Start.tap(row);
        Start.frames(activity);
        View edit = activity.findViewById(R.id.menu_track_list_view);
        Start.until(edit::isShown);
    }

    /** Cancel, a reason picked from the server's list, confirm: the server aborts the order with that reason. */
    @Test
    public void cancelWithAReasonReachesTheServer() {
        assignedCrew();
        View cancel = activity.findViewById(R.id.order_cancel_button);
        Start.until(cancel::isShown);
        cancel.findViewById(R.id.order_button_clickable_back).performClick();
        RecyclerView[] reasons = new RecyclerView[1];
        Start.until(() -> (reasons[0] = activity.findViewById(R.id.cancel_reasons_recycler)) != null
                && reasons[0].isShown() && reasons[0].getChildCount() > 0);
        View first = reasons[0].getChildAt(0);
        String reason = ((TextView) first.findViewById(R.id.item_requirements_title)).getText().toString();
        first.findViewById(R.id.item_requirements_view).performClick();
        activity.findViewById(R.id.cancel_reasons_close_button).performClick();

        Start.until(() -> "aborted".equals(call("getOrderStateRequest", order).get("state").getAsString()));
        assertEquals(reason, call("getOrderStateRequest", order).get("abort_reason").getAsString());
    }

    /** Blanks typed as the client's own reason are no reason: with the server's reasons to pick from, confirm stays off. */
    @Test
    public void blankOwnReasonDoesNotConfirmTheCancel() {
        assignedCrew();
        View cancel = activity.findViewById(R.id.order_cancel_button);
        Start.until(cancel::isShown);
        Start.tap(cancel.findViewById(R.id.order_button_clickable_back));
        RecyclerView[] reasons = new RecyclerView[1];
        Start.until(() -> (reasons[0] = activity.findViewById(R.id.cancel_reasons_recycler)) != null
                && reasons[0].isShown() && reasons[0].getChildCount() > 0);
        EditText own = activity.findViewById(R.id.custom_cancel_reason);
        Start.tap(own);
        own.setText("   ");
        assertFalse(activity.findViewById(R.id.cancel_reasons_close_button).isEnabled());
    }

    /**
     * Once the crew is on its way cancelling costs the company's fee: the client agrees to it, the server aborts the order
     * charging it, and the app is back on the main screen with no other dialog.
     */
    @Test
    public void cancelWithAFeeChargesThePenalty() {
        assignedCrew(); // each wait stays under Start.until's minute
        Start.until(() -> "moving_to_source_address".equals(call("getOrderStateRequest", order).get("state").getAsString()));
        View cancel = activity.findViewById(R.id.order_cancel_button);
        Start.until(cancel::isShown);
        Start.tap(cancel.findViewById(R.id.order_button_clickable_back));
        AlertDialog[] fee = new AlertDialog[1]; // the dialog that names the company's fee of 100
        Start.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && d.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("100")
                && (fee[0] = (AlertDialog) d) != null));
        Start.until(() -> fee[0].getWindow().getDecorView().getWidth() > 0); // laid out, as a finger finds it
        Start.tap(fee[0].getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals(MainActivity.class.getName(), Start.started().getComponent().getClassName());
        long end = System.currentTimeMillis() + 3_000; // the cancel's answers have come
        Start.until(() -> System.currentTimeMillis() > end);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing)); // no "unable to cancel order"
        JsonObject aborted = call("getOrderStateRequest", order);
        assertEquals("aborted", aborted.get("state").getAsString());
        assertTrue(aborted.get("use_penalty").getAsBoolean());
    }

    /**
     * Back, and back again just within two seconds: the app leaves, and once its screen is gone its process ends,
     * though the first press's two seconds ran out in between.
     */
    @Test
    public void backTwiceEndsTheApp() {
        assignedCrew();
        Start.until(activity.findViewById(R.id.order_cancel_button)::isShown); // the crew's card, no layer over it
        back();
        assertEquals(activity.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
        long second = System.currentTimeMillis() + 1_800;
        Start.until(() -> System.currentTimeMillis() > second);
        back();
        assertTrue(activity.isFinishing());
        long gone = System.currentTimeMillis() + 500;
        Start.until(() -> System.currentTimeMillis() > gone);
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() { // the process's end is caught, not carried out
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Start.closeScreens();
        } catch (SecurityException ended) {
            // the screen's destroy ends the process here
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
    }

    /** The back key, pressed and released, through the screen's window. */
    private void back() {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.until(() -> true);
    }

    /** Waits until the server gives the order a crew; returns that crew. */
    private JsonObject assignedCrew() {
        JsonObject[] data = new JsonObject[1];
        Start.until(() -> (data[0] = call("getOrderStateRequest", order)).has("crew_info")
                && data[0].get("crew_info").isJsonObject());
        return data[0].getAsJsonObject("crew_info");
    }

    /** Whether the view lies across the window's width. */
    private boolean inWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[0] >= 0 && at[0] + v.getWidth() <= root.getWidth();
    }

    /** The texts of the shown views with the id. */
    private static String shown(View v, int id) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i), id));
        return b.toString();
    }

    /** Calls the server's API as the client; returns the answer's data. */
    private JsonObject call(String method, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TaxiServer.HTTP_PORT
                    + "/taxi_caller_api/v1/" + method + "?auth_token=" + token).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
