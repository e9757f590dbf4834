/*
 * Sends the text typed into a chat notification's reply field to the pushed order's chat, waits
 * for the send, then cancels that notification.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.Map;

import app.logging.Logger2;
import app.order.OrderProvider;
import app.push.PushNotifier;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;

/**
 * The reply action of a chat notification: sends the text typed in the notification to the
 * driver of the pushed order, then takes the notification away.
 */
public class ChatNotifyService extends IntentService {

    public ChatNotifyService() {
        super("ChatNotifyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Map data = (Map) intent.getSerializableExtra(PushNotifier.PushExtra);
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results != null ? results.getCharSequence("MESSAGE_TO_DRIVER") : null;
        try {
            Object orderId = data != null ? data.get("order_id") : null;
            // Without an order id, or with empty text, nothing is sent, but the notification is
            // still cancelled below.
            if (orderId != null && text != null && text.length() > 0) {
                Object vtmKey = data.get("vtm_key");
                // blockingGet holds this worker thread until the send ends; a failed send or a
                // non-numeric order_id goes to the catch and is only logged.
                OrderProvider.getInstance().sendChatMessageForOrder(new ChatMessage(text.toString()),
                        Long.parseLong(orderId.toString()), vtmKey != null ? vtmKey.toString() : null).blockingGet();
            }
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        // With no NOTIFY ID extra, id -1 is cancelled.
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", -1));
    }
}
