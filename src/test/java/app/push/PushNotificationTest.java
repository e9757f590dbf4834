package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowChoreographer;

import auth.AuthManager;
import push.PushProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import ru.zenrenix.taxophone.Start;
import server.TaxiServer;

/** A received push shows a notification whose tap opens PushActivity, which starts the app with the push. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushNotificationTest {
    private TaxiServer server;

    @After
    public void closeScreens() {
        Start.closeScreens();
        if (server != null) {
            server.stop();
            ShadowChoreographer.setPaused(false);
            Start.dropOrders();
        }
        PushProvider.getInstance().clearAll();
    }

    @Test
    public void newsPushIsShownAndItsTapStartsTheAppWithThePush() throws Exception {
        Start.newProcess(); // the push starts the app's process
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("type", "client_news");
        data.put("msg", "Новости");
        data.put("header", "Скидка 10%");
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification news = null;
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if ("Скидка 10%".equals(String.valueOf(shadowOf(shown).getContentText()))) {
                news = shown;
            }
        }
        assertEquals("Новости", shadowOf(news).getContentTitle().toString());
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(PushActivity.class, tap).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PushProvider.getInstance().isNews());
        PushProvider.getInstance().clearAll(); // later tests start with no push
    }

    /**
     * The client's order, made on another device, has a crew; with the app running on the main screen, the tap on a chat
     * push opens that order's tracking screen with its chat.
     */
    @Test
    public void chatPushTapOpensTheOrdersChat() throws Exception {
        server = Start.server(15_000);
        Start.mainScreen(server, "+79001110031");
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        SelectCrewActivity track = Start.open(SelectCrewActivity.class, chatPushTap(AuthManager.getInstance().getAccessToken()));
        Start.until(() -> track.findViewById(R.id.message_txt) != null && track.findViewById(R.id.message_txt).isShown());
        staysOpen(track);
    }

    /** As above, the push reaching the app in a new process: its start goes on to the pushed order's chat. */
    @Test
    public void chatPushTapInANewProcessOpensTheOrdersChat() throws Exception {
        server = Start.server(15_000);
        Start.mainScreen(server, "+79001110032");
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the search animation never ends
        Start.newProcess();
        Intent restart = chatPushTap(AuthManager.getInstance().getAccessToken());
        Robolectric.buildActivity(InitialActivity.class, restart).setup();
        Intent next = Start.started();
        while (next.getComponent() == null) { // the start's own permission request
            next = Start.started();
        }
        SelectCrewActivity track = Start.open(SelectCrewActivity.class, next);
        Start.until(() -> track.findViewById(R.id.message_txt) != null && track.findViewById(R.id.message_txt).isShown());
        staysOpen(track);
    }

    /** The order's state updates come (the first one, crew_assigned, replaced the chat by the crew's card): the chat stays. */
    private static void staysOpen(SelectCrewActivity track) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Start.frames(track);
        }
        assertTrue(track.findViewById(R.id.message_txt) != null && track.findViewById(R.id.message_txt).isShown());
    }

    /**
     * Makes an order on another device and, once it has a crew, sends its chat push; taps the notification (the system
     * opens PushActivity) and answers the screen the app opens next.
     */
    private static Intent chatPushTap(String token) {
        long id = Start.order(token); // this device never opened it
        Start.until(() -> Start.orderState(token, id).has("crew_info") && Start.orderState(token, id).get("crew_info").isJsonObject());
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat_message");
        data.put("order_id", String.valueOf(id));
        data.put("msg", "Подъезжаю");
        Robolectric.setupService(PushMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification chat = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Подъезжаю".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().get();
        Robolectric.buildActivity(PushActivity.class, shadowOf(chat.contentIntent).getSavedIntent()).setup();
        return Start.started();
    }
}
