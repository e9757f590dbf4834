package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * The close action of a chat notification: takes the notification away.
 */
public class ChatUtilService extends IntentService {

    public ChatUtilService() {
        super("ChatUtilService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", -1));
        }
    }
}
