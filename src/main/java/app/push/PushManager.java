/*
 * Wraps one PushNotifier owned by each manager and maps lifecycle calls to notification cancels:
 * start clears the order notification, stop clears all, and clearAll clears only the default one.
 */
package app.push;

import com.google.firebase.messaging.RemoteMessage;

import push.PushProvider;

public class PushManager {
    private final PushNotifier service = new PushNotifier();

    public void start() {
        service.cancelOrderNotification();
    }

    public void stop() {
        service.cancelAll();
    }

    public void clearAll() {
        service.cancelDefaultNotification();
    }

    public void cancelNotification(int orderId) {
        service.cancelNotification(orderId);
    }

    /**
     * The type and message are handed to showSimpleNotification unchanged.
     */
    public void showSimpleNotification(String type, String msg) {
        service.showSimpleNotification(type, msg);
    }

    public void handleMessage(RemoteMessage message) {
        // Incoming messages are dropped while the push provider is disabled.
        if (PushProvider.getInstance().isEnabled()) {
            service.onMessageReceived(message);
        }
    }
}
