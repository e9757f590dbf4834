package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import app.logging.Logger2;
import app.push.PushNotifier;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;

/**
 * The "I'm coming" action of an order notification: tells the driver of the pushed order that the
 * client is on the way, then takes the notification away.
 */
public class SendRequestFromNotifyService extends IntentService {

    public SendRequestFromNotifyService() {
        super("SendRequestFromNotifyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Map data = (Map) intent.getSerializableExtra(PushNotifier.PushExtra);
        try {
            Object orderId = data != null ? data.get("order_id") : null;
            if (orderId != null) {
                new OrderManager().notifyDriver(Long.parseLong(orderId.toString()));
            }
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", -1));
    }
}
