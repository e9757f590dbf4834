package app.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notifications.PushPreferences;

/**
 * Firebase Cloud Messaging's entry: messages go to PushManager; a new token is kept and marked
 * unsent, so the next session refresh registers it with the push server.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private final PushManager pushManager = new PushManager();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        pushManager.handleMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        PushPreferences.setPushToken(token);
        PushPreferences.setPushTokenProcessed(false);
    }
}
