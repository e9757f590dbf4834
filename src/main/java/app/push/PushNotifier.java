/*
 * Turns push data maps into Android notifications. Both entry points, onMessageReceived and
 * showSimpleNotification, feed dispatch. Pushes with a picture go through Glide and then
 * showPictureNotification, and all others go straight to showNotification; both are posted to the
 * main looper. Each build picks a channel with ensureChannel, posts a group summary with
 * configureGroup, fills in text, sound, intents and actions, and then posts under notificationId,
 * which gives most types a fixed id so a newer push of that type replaces the older one. The only
 * shared state is the static id counter and the one-time sound-channel reset flag kept by
 * PushProvider.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;

import app.format.NumberUtils;
import app.format.ScreenUtils;
import app.logging.Logger2;

import news.NewsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

import push.PushProvider;

import clientinfo.ClientInfoManager;

/**
 * Builds and shows notifications for incoming push messages.
 * <p>
 * Covers:
 * 1. Notification type → channel mapping
 * 2. Custom sound selection per order state
 * 3. Grouping of notifications by category
 * 4. PendingIntent action buttons
 */
public class PushNotifier {

    void onMessageReceived(RemoteMessage remoteMessage) {
        // The map is used raw; every reader casts values to String, so the push payload is
        // expected to hold string values only.
        Map data = remoteMessage.getData();
        // Runs before dispatch, so a finished order is reported to ClientInfoManager even when no
        // notification ends up being shown.
        handleOrderFinished(data);
        dispatch(data);
    }

    void showSimpleNotification(String type, String msg) {
        // Builds a minimal payload with only type and msg. getContentText reads msg for most
        // types, but for client_news it reads header, so showSimpleNotification("client_news",
        // "x") builds no notification.
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("msg", msg);
        dispatch(data);
    }

    void cancelAll() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    void cancelNotification(int id) {
        // Negative ids are ignored; every id notificationId can produce is zero or more.
        if (id < 0)
            return;

        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

    void cancelOrderNotification() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // 10 is the id notificationId gives an orderState push whose order_bundle_id parses
            // above zero.
            nm.cancel(10);
        }
    }

    void cancelDefaultNotification() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // 0 is the id notificationId gives an orderState push without a positive
            // order_bundle_id.
            nm.cancel(0);
        }
    }

    /**
     * Used with setVibrate, where entries alternate between a wait and a vibration: 1000 ms wait,
     * 1000 ms on, 1000 ms off.
     */
    private static final long[] vibrationPattern = new long[]{1000, 1000, 1000};

    // Pushes with a picture are loaded first, all others are shown right away
    private void dispatch(Map data) {
        if (PushProvider.getInstance().hasPicture(data)) {
            loadPictureAndShow(data);
        } else {
            Context context = TaxophoneApplication.instance();
            // Posting to the main looper means the build and notify steps run on the main thread,
            // whichever thread delivered the push.
            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
        }
    }

    private void postPictureNotification(final Bitmap bitmap, final Map data) {
        Context context = TaxophoneApplication.instance();
        // Called from the Glide target once the bitmap is ready; the bitmap and data are captured
        // in the lambda and used on the main thread.
        new Handler(context.getMainLooper()).post(() -> showPictureNotification(context, data, bitmap));
    }

    private static void log(String msg) {
    }

    private static int generateSeed() {
        // Keeps the low 28 bits of the clock, so the id falls in 0..268435455 and is never
        // negative. Two calls in the same millisecond give the same id.
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * Each notification type maps to its own channel with its importance,
     * sound, title, and description.
     */
    private String ensureChannel(Context context, Map data) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String title, description, key;
        // Importance starts at default and becomes HIGH for any non-null type. Only chat_message
        // and orderState keep HIGH; every other branch lowers it again.
        int priority = NotificationManager.IMPORTANCE_DEFAULT;
        String type = (String) data.get("type");
        if (type != null) {
            priority = NotificationManager.IMPORTANCE_HIGH;
            switch (type) {
                case "client_news":
                case "referralCode":
                    title = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    key = "NEWS_CHANNEL_ID";
                    priority = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "chat_message":
                    title = context.getString(R.string.push_provider_channel_name_chat);
                    description = context.getString(R.string.push_provider_channel_desc_chat);
                    key = "CHAT_CHANNEL_ID";
                    break;
                case "orderState":
                    // A missing or empty state skips both the sound-channel cleanup and the
                    // per-state channels and uses the plain order channel.
                    String state = (String) data.get("state");
                    if (state != null && !state.isEmpty()) {
                        // Runs at most once per reset flag, but only on the first orderState push
                        // with a state. This ensures old sound channels are gone before one of
                        // them is created again below.
                        cleanupChannels(notificationManager, context);
                        // The sound field must carry an extension to be recognised. For example,
                        // "auction.mp3" gives "auction" and picks the auction channel whatever the
                        // state is, while a bare "auction" gives null and falls through to the
                        // state switch.
                        String soundName = extractSoundName((String) data.get("sound"));
                        // The auction sound takes precedence over the order state
                        if (soundName != null && soundName.equals("auction")) {
                            title = context.getString(R.string.push_provider_channel_name_auctions);
                            description = context.getString(R.string.push_provider_channel_desc_auctions);
                            key = "AUCTION_DRIVERS_ID";
                            break;
                        }
                        // Each of these three states gets its own channel only when the matching
                        // raw sound resource is packaged; otherwise it shares ORDER_CHANNEL_ID.
                        // The channel's sound still comes from the push's sound field through
                        // getSoundUri, not from the state.
                        switch (state) {
                            case "crew_at_place":
                                if (hasInplaceSound(context)) {
                                    title = context.getString(R.string.push_provider_channel_name_inplace);
                                    description = context.getString(R.string.push_provider_channel_desc_orders);
                                    key = "ORDER_INPLACE_ID";
                                    break;
                                }
                                title = context.getString(R.string.push_provider_channel_name_orders);
                                description = context.getString(R.string.push_provider_channel_desc_orders);
                                key = "ORDER_CHANNEL_ID";
                                break;
                            case "crew_assigned":
                                if (hasAcceptedSound(context)) {
                                    title = context.getString(R.string.push_provider_channel_name_accepted);
                                    description = context.getString(R.string.push_provider_channel_desc_orders);
                                    key = "ORDER_ACCEPTED_ID";
                                    break;
                                }
                                title = context.getString(R.string.push_provider_channel_name_orders);
                                description = context.getString(R.string.push_provider_channel_desc_orders);
                                key = "ORDER_CHANNEL_ID";
                                break;
                            case "in_queue":
                                if (hasQueueSound(context)) {
                                    title = context.getString(R.string.push_provider_channel_name_queue);
                                    description = context.getString(R.string.push_provider_channel_desc_orders);
                                    key = "ORDER_QUEUE_ID";
                                    break;
                                }
                                title = context.getString(R.string.push_provider_channel_name_orders);
                                description = context.getString(R.string.push_provider_channel_desc_orders);
                                key = "ORDER_CHANNEL_ID";
                                break;
                            default:
                                title = context.getString(R.string.push_provider_channel_name_orders);
                                description = context.getString(R.string.push_provider_channel_desc_orders);
                                key = "ORDER_CHANNEL_ID";
                        }
                    } else {
                        title = context.getString(R.string.push_provider_channel_name_orders);
                        description = context.getString(R.string.push_provider_channel_desc_orders);
                        key = "ORDER_CHANNEL_ID";
                    }
                    break;
                case "balance_changed":
                case "send_promo_code_to_client":
                    title = context.getString(R.string.push_channel_type_balance);
                    description = context.getString(R.string.push_channel_type_balance_desc);
                    key = "BALANCE_CHANNEL_ID";
                    priority = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "employee_finished_order":
                case "employee_created_order":
                case "family_account_access_opened":
                    title = context.getString(R.string.nav_item_favorites_family_msg);
                    description = context.getString(R.string.employee_order_channel_id_desc);
                    key = "EMPLOYEE_ORDER_CHANNEL_ID";
                    priority = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                default:
                    title = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                    key = "ORDER_CHANNEL_ID";
                    priority = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
            }
        } else {
            title = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
            key = "ORDER_CHANNEL_ID";
        }
        // The platform keeps the sound of a channel that already exists, so calling
        // createNotificationChannel again with the same key only refreshes its name and
        // description. A changed sound takes effect only after the channel has been deleted.
        NotificationChannel channel = new NotificationChannel(key, title, priority);
        channel.setDescription(description);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Uri sound = getSoundUri(context, data);
        channel.setSound(sound, audioAttributes);
        // With no manager, nothing is created, but the key is still returned and used by the
        // builder.
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        log("type = " + (String) data.get("type"));
        log("category id = " + key);
        log(data.toString());
        log("*********************");
        // Callers use this key as the channel id for NotificationCompat.Builder and for the lookup
        // in shouldVibrate.
        return key;
    }

    private boolean channelExists(NotificationManager manager, String channelId) {
        // Channels exist only from Android O on, so older versions always report no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        return (manager != null && channelId != null && !channelId.isEmpty() && manager.getNotificationChannel(channelId) != null);
    }

    // Deletes the sound channels once so they are recreated with the current sounds
    private void cleanupChannels(NotificationManager manager, Context context) {
        // The flag is set before any deletion, so later orderState pushes skip this block even if
        // a deletion below does nothing.
        if (!PushProvider.getInstance().isSoundChannelsReset()) {
            PushProvider.getInstance().markSoundChannelsReset();
            // Only channels whose sound resource is packaged are deleted; each is recreated by
            // ensureChannel the next time a push needs it.
            if (hasAcceptedSound(context) && channelExists(manager, "ORDER_ACCEPTED_ID")) {
                deleteChannel(manager, "ORDER_ACCEPTED_ID");
            }
            if (hasInplaceSound(context) && channelExists(manager, "ORDER_INPLACE_ID")) {
                deleteChannel(manager, "ORDER_INPLACE_ID");
            }
            if (hasQueueSound(context) && channelExists(manager, "ORDER_QUEUE_ID")) {
                deleteChannel(manager, "ORDER_QUEUE_ID");
            }
            if (hasAuctionSound(context) && channelExists(manager, "AUCTION_DRIVERS_ID")) {
                deleteChannel(manager, "AUCTION_DRIVERS_ID");
            }
        }
    }

    /**
     * The sound name comes with the push data. The extension is stripped and
     * the name is mapped to a local res/raw resource.
     * Supported: auction, push_sound_accepted, push_sound_inplace, push_sound_queue
     */
    private Uri getSoundUri(Context context, Map data) {
        Resources resources = context.getResources();
        String sound = (String) data.get("sound");
        String soundName = extractSoundName(sound);
        // No sound field, or a field without a dot, means the system default notification sound.
        if (soundName == null || soundName.isEmpty())
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int resId = 0;
        switch (soundName) {
            case "auction":
                // Only these four names are looked up. Any other name leaves resId at 0 and falls
                // back to the default sound, as does a name whose raw resource is absent.
                resId = resources.getIdentifier("auction", "raw", context.getPackageName());
                break;
            case "push_sound_accepted":
                resId = resources.getIdentifier("push_sound_accepted", "raw", context.getPackageName());
                break;
            case "push_sound_inplace":
                resId = resources.getIdentifier("push_sound_inplace", "raw", context.getPackageName());
                break;
            case "push_sound_queue":
                resId = resources.getIdentifier("push_sound_queue", "raw", context.getPackageName());
                break;
        }
        if (resId != 0) {
            try {
                return new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(resources.getResourcePackageName(resId))
                        .appendPath(resources.getResourceTypeName(resId))
                        .appendPath(resources.getResourceEntryName(resId))
                        .build();
            } catch (Throwable e) {
                // If building the URI fails, the error is logged and the default sound is used
                // instead.
                Logger2.getInstance().logException(e);
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private String extractSoundName(String sound) {
        if (sound == null || sound.isEmpty())
            return null;
        // Cuts at the first dot. For example, "push_sound_queue.wav" gives "push_sound_queue", and
        // "a.b.ogg" gives "a".
        int extIndex = sound.indexOf(".");
        if (extIndex != -1) {
            return sound.substring(0, extIndex);
        }
        return null;
    }

    private boolean hasCustomSound(Context context) {
        // True if any of the four raw sounds is packaged. configureGroup uses this to skip the
        // order group summary when custom sounds exist.
        return hasAcceptedSound(context) || hasInplaceSound(context) || hasQueueSound(context) || hasAuctionSound(context);
    }

    private boolean hasAcceptedSound(Context context) {
        // getIdentifier returns 0 when no raw resource has this name, so the check is a presence
        // test on the packaged resources.
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_accepted", "raw", context.getPackageName()) != 0;
    }

    private boolean hasInplaceSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_inplace", "raw", context.getPackageName()) != 0;
    }

    private boolean hasQueueSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("push_sound_queue", "raw", context.getPackageName()) != 0;
    }

    private boolean hasAuctionSound(Context context) {
        return TaxophoneApplication.getApplication().getResources().getIdentifier("auction", "raw", context.getPackageName()) != 0;
    }

    /**
     * Shows a notification with a big picture.
     */
    private void showPictureNotification(Context context, Map data, Bitmap bm) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildPictureNotification(context, data, bm);
        // The news visibility flag is set from is_action before the null checks, so it changes
        // even when no notification is posted.
        NewsManager.getInstance().setVisible(isActionRequest(data));
        if (n == null || nm == null)
            return;
        // Uses the same type-based id as text notifications, so a picture push replaces an earlier
        // text push that has the same id.
        int id = notificationId(data);
        nm.notify(id, n);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && shouldVibrate(context, data)) {
            // A single one-second vibration is triggered by hand, on top of the pattern set on the
            // builder, unless shouldVibrate finds the channel blocked.
            v.vibrate(1000);
        }
    }

    /**
     * Two action types:
     * 1. Arrival button — sends a request through SendRequestFromNotifyService
     * 2. Chat reply + close (chat messages) — quick reply without opening app
     */
    private NotificationCompat.Action buildArrivalAction(Context context, Map data) {
        // Uses the drawable, label and PendingIntent from buildSendRequestIntent;
        // buildNotification adds it only when PushProvider reports the arrival action as
        // available.
        return new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming, context.getString(R.string.select_crew_status_view_client_is_coming), buildSendRequestIntent(context, data)).build();
    }

    private PendingIntent buildSendRequestIntent(Context context, Map data) {
        Intent intent = new Intent(context, SendRequestFromNotifyService.class);
        // The notification id is used both as an extra and as the request code, so pushes with
        // different ids keep separate pending intents.
        int id = notificationId(data);
        // Wraps the payload in a new HashMap, so the intent carries a serializable map under
        // PushExtra.
        intent.putExtra(PushExtra, new HashMap(data));
        intent.putExtra("NOTIFY ID", id);
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code and
        // intent. From API 31 the platform requires a mutability flag, so FLAG_IMMUTABLE is added.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(context, id, intent, flags);
    }

    private NotificationCompat.Action buildReplyAction(Context context, Map data) {
        // Text typed into the reply field reaches ChatNotifyService as a RemoteInput result under
        // the key MESSAGE_TO_DRIVER.
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER").setLabel(context.getString(R.string.chat_notification_answer_title)).build();
        // setAllowGeneratedReplies lets the system offer suggested replies next to the free-text
        // field.
        return new NotificationCompat.Action.Builder(R.drawable.ic_answer_notify, context.getString(R.string.chat_notification_answer_title), buildChatReplyIntent(context, data)).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
    }

    private PendingIntent buildChatReplyIntent(Context context, Map data) {
        Intent intent = new Intent(context, ChatNotifyService.class);
        int id = notificationId(data);
        intent.putExtra(PushExtra, new HashMap(data));
        intent.putExtra("NOTIFY ID", id);
        // Raw flag values are used here, with a different value from API 31 on. Chat pushes always
        // get id 2, so the reply and close intents share request code 2 but stay distinct because
        // they target different service classes.
        int flags = 268435456;
        if (Build.VERSION.SDK_INT >= 31)
            flags = 301989888;
        return PendingIntent.getService(context, id, intent, flags);
    }

    private NotificationCompat.Action buildCloseAction(Context context, Map data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_close_notify, context.getString(R.string.app_error_dialog_btn), buildCloseIntent(context, data)).build();
    }

    private PendingIntent buildCloseIntent(Context context, Map data) {
        Intent intent = new Intent(context, ChatUtilService.class);
        int id = notificationId(data);
        // Unlike the other action intents, this one carries only the notification id and no push
        // payload.
        intent.putExtra("NOTIFY ID", id);
        int flags = 268435456;
        if (Build.VERSION.SDK_INT >= 31)
            flags = 301989888;
        return PendingIntent.getService(context, id, intent, flags);
    }

    private boolean isBalanceChanged(Map data) {
        return TextUtils.equals((String) data.get("type"), "balance_changed");
    }

    private boolean isChatMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "chat_message");
    }

    private boolean isClientNews(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_news");
    }

    private boolean isClientMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_message");
    }

    private boolean isClientOrderMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_order_message");
    }

    private boolean isOrderState(Map data) {
        return TextUtils.equals((String) data.get("type"), "orderState");
    }

    private boolean isPromoCodeMessage(Map data) {
        return TextUtils.equals((String) data.get("type"), "send_promo_code_to_client");
    }

    private boolean isEmployeeEvent(Map data) {
        String type = (String) data.get("type");
        return TextUtils.equals(type, "employee_created_order") || TextUtils.equals(type, "employee_finished_order") || TextUtils.equals(type, "family_account_access_opened");
    }

    private abstract static class IdGenerator {
        /**
         * Starts at 4, so the first nextId call returns 5. AtomicInteger keeps the values distinct
         * across threads.
         */
        private static final AtomicInteger counter = new AtomicInteger(4);

        private static int nextId() {
            return counter.incrementAndGet();
        }
    }

    private static int notificationId(Map data) {
        String type = (String) data.get("type");
        // The counter advances on every call, even when a fixed id below overwrites the value.
        // Only pushes with a null type keep the counter value.
        int id = IdGenerator.nextId();
        if (type != null) {
            switch (type) {
                case "chat_message":
                    id = 2;
                    break;
                case "needAuth":
                    id = 3;
                    break;
                case "balance_changed":
                    id = 6;
                    break;
                case "networkState":
                    id = 7;
                    break;
                case "orderState":
                    // Splits order pushes into two slots: 10 when order_bundle_id is positive, 0
                    // otherwise. These match cancelOrderNotification and
                    // cancelDefaultNotification.
                    id = isActiveOrderState(data) ? 10 : 0;
                    break;
                case "send_promo_code_to_client":
                    id = 9;
                    break;
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    id = 5;
                    break;
                case "referralCode":
                case "client_news":
                    // News and referral pushes get a clock-based id, so each one shows separately
                    // instead of replacing the last.
                    id = generateSeed();
                    break;
                default:
                    // Every type not listed shares id 4, so each such push replaces the previous
                    // one.
                    id = 4;
                    break;
            }
        }
        log("notify id = " + id);
        return id;
    }

    private static boolean isActiveOrderState(Map data) {
        String type = (String) data.get("type");
        String stringId = (String) data.get("order_bundle_id");
        int id = 0;
        if (stringId != null && !stringId.isEmpty()) {
            // An order counts as active only if its id parses to a value above zero. A missing,
            // empty or "0" order_bundle_id gives false.
            id = NumberUtils.parseInt(stringId);
        }
        return TextUtils.equals(type, "orderState") && id > 0;
    }

    private void showNotification(Context context, Map data) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = buildNotification(context, data);
        if (n == null || nm == null)
            return;
        int id = notificationId(data);
        nm.notify(id, n);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && shouldVibrate(context, data)) {
            v.vibrate(1000);
        }
    }

    private boolean shouldVibrate(Context context, Map data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This calls ensureChannel again, which creates or refreshes the channel once more,
            // and then reads the channel back from the system.
            String categoryId = ensureChannel(context, data);
            if (!TextUtils.isEmpty(categoryId)) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannel channel = nm.getNotificationChannel(categoryId);
                    if (channel != null) {
                        channel.enableVibration(false);
                        // Vibration is skipped only when the channel's importance is
                        // IMPORTANCE_NONE, for example after the user turns the channel off. A
                        // missing channel, or a device before O, always vibrates.
                        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Extra key under which a copy of the push payload is passed to PushActivity and to the
     * notification action services.
     */
    public static final String PushExtra = "ru.zenrenix.taxophone.push_extra";

    private PendingIntent buildEmptyIntent(Context context) {
        Intent intent;
        int flags;
        if (Build.VERSION.SDK_INT >= 31) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            intent = new Intent();
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
            intent = new Intent();
        }
        // Always uses request code 0 and an Intent with no target. It serves only as the tap
        // target of the group summaries.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    private PendingIntent buildContentIntent(Context context, Map data) {
        // The request code is the notification id, so each id slot keeps its own pending intent to
        // PushActivity, carrying the payload of its latest push.
        int id = notificationId(data);
        Intent intent = new Intent(context, PushActivity.class);
        intent.putExtra(PushExtra, new HashMap(data));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, id, intent, flags);
    }

    private boolean isActionRequest(Map data) {
        if (data != null) {
            String is_action = (String) data.get("is_action");
            // Only the exact string "true" counts. Any other value, a missing key or null data
            // gives false.
            if (is_action != null && is_action.equals("true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Standard notification with big text style, grouped by category,
     * with a custom sound and, depending on the push, arrival or chat reply actions.
     */
    private Notification buildNotification(Context context, Map data) {
        PendingIntent contentIntent = buildEmptyIntent(context);
        // The channel is made sure to exist before configureGroup posts a summary on a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ensureChannel(context, data);
        // The group summary is posted here, before the text check, so a push without text can
        // still leave a summary behind.
        String group = configureGroup(context, contentIntent, data);
        String msg = getContentText(data);
        // With no text, null is returned and showNotification posts nothing. The key that is read
        // depends on the type, as chosen in getContentText.
        if (msg != null) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = ensureChannel(context, data);
                builder = new NotificationCompat.Builder(context, id);
            } else {
                // Before O there are no channels, so the custom or default sound is set on the
                // notification itself.
                builder = new NotificationCompat.Builder(context).setSound(getSoundUri(context, data));
            }
            BitmapDrawable drawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap bm = null;
            if (drawable != null)
                bm = drawable.getBitmap();
            // The large icon is the launcher bitmap, the title comes from resolveText, and
            // BigTextStyle shows the whole message when expanded. Tapping opens PushActivity with
            // the payload and dismisses the notification.
            builder = builder
                    .setLargeIcon(bm)
                    .setContentTitle(resolveText(context, data))
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentIntent(buildContentIntent(context, data))
                    .setPriority(1)
                    .setVibrate(vibrationPattern)
                    .setAutoCancel(true);
            if (group != null) {
                builder = builder.setGroup(group);
            }
            builder.setSmallIcon(R.drawable.ic_notification_small);
            // The arrival button takes precedence: a push that qualifies for it gets no chat reply
            // or close buttons, even if it is a chat message.
            if (PushProvider.getInstance().isClientComingActionAvailable(data)) {
                builder.addAction(buildArrivalAction(context, data));
            } else if (isChatMessage(data)) {
                builder.addAction(buildReplyAction(context, data));
                builder.addAction(buildCloseAction(context, data));
            }
            return builder.build();
        } else {
            return null;
        }
    }

    private Notification buildPictureNotification(Context context, Map data, Bitmap bm) {
        PendingIntent contentIntent = buildEmptyIntent(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ensureChannel(context, data);
        String group = configureGroup(context, contentIntent, data);
        String msg = getContentText(data);
        if (msg != null) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = ensureChannel(context, data);
                builder = new NotificationCompat.Builder(context, id);
            } else {
                builder = new NotificationCompat.Builder(context).setSound(getSoundUri(context, data));
            }
            BitmapDrawable drawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap bmpIcon = null;
            if (drawable != null)
                bmpIcon = drawable.getBitmap();
            builder.setLargeIcon(bmpIcon);
            // The title is the payload's header value. The msg text only decides whether a
            // notification is built at all, since BigPictureStyle shows the image in place of the
            // text.
            builder.setContentTitle((CharSequence) data.get("header"));
            // The loaded bitmap becomes the expanded picture, while the launcher bitmap stays the
            // large icon.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm));
            builder.setContentIntent(buildContentIntent(context, data));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setVibrate(vibrationPattern);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            if (group != null) {
                builder = builder.setGroup(group);
            }
            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Posts a group summary for the category of the push and returns
     * its group key, or null if the push belongs to no group.
     */
    private String configureGroup(Context context, PendingIntent contentIntent, Map data) {
        NotificationManagerCompat notificationManager;
        NotificationCompat.Builder builder;
        String group = null;
        // Order pushes are grouped only when no custom sound is packaged. With custom sounds they
        // stay ungrouped and keep their per-state channels.
        if (!hasCustomSound(context) && (isOrderState(data) || isActiveOrderState(data) || isClientOrderMessage(data))) {
            group = "ORDER_GROUP";
            builder = new NotificationCompat.Builder(context, "ORDER_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setContentIntent(contentIntent);
            notificationManager = NotificationManagerCompat.from(context);
            // Each category has a fixed summary id (111, 222, 333, 555, 666), so a new push
            // re-posts the same summary rather than adding another. Each summary uses the channel
            // id that ensureChannel gives that category.
            notificationManager.notify(111, builder.build());
        } else if (isClientNews(data)) {
            // Only client_news is grouped; referralCode pushes share the news channel but get no
            // group.
            group = "NEWS_GROUP";
            builder = new NotificationCompat.Builder(context, "NEWS_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setContentIntent(contentIntent);
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(222, builder.build());
        } else if (isChatMessage(data)) {
            group = "CHAT_GROUP";
            builder = new NotificationCompat.Builder(context, "CHAT_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setContentIntent(contentIntent);
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(333, builder.build());
        } else if (isEmployeeEvent(data)) {
            group = "EMPLOYEE_GROUP";
            builder = new NotificationCompat.Builder(context, "EMPLOYEE_ORDER_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setContentIntent(contentIntent);
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(555, builder.build());
        } else if (isBalanceChanged(data) || isPromoCodeMessage(data)) {
            // Balance changes and promo codes share one group and one summary, matching the shared
            // balance channel.
            group = "BALANCE_GROUP_KEY";
            builder = new NotificationCompat.Builder(context, "BALANCE_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setContentIntent(contentIntent);
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(666, builder.build());
        }
        log("group key " + group);
        return group;
    }

    private void deleteChannel(NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        // Null or empty ids are ignored, and deletion applies only from O on.
        if (manager != null && channelId != null && !channelId.isEmpty()) {
            manager.deleteNotificationChannel(channelId);
        }
    }

    private void handleOrderFinished(Map data) {
        // Both values are compared with constant-first equals, so a missing type or state simply
        // does not match.
        if ("orderState".equals(data.get("type")) && "finished".equals(data.get("state"))) {
            ClientInfoManager.getInstance().onOrderFinished();
        }
    }

    /**
     * Loads an image from URL asynchronously via Glide and shows
     * a full notification when ready.
     */
    private void loadPictureAndShow(Map data) {
        String url = (String) data.get("picture_url");
        // The bitmap is scaled to the screen width and the height of a news item image, so the
        // picture matches the news list layout.
        int width = ScreenUtils.getScreenWidth(); // Screen width in pixels
        int imageHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);
        // With an empty picture_url nothing is loaded and this path posts no notification at all.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(url)
                    .override(width, imageHeight)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // Delegates to onBitmapReady, which hands the bitmap to
                            // postPictureNotification for showing on the main thread.
                            onBitmapReady(resource, transition);
                        }

                        public void onBitmapReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            postPictureNotification(bitmap, data);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Context context = TaxophoneApplication.instance();
                            // If the image cannot be loaded, the push is shown as an ordinary text
                            // notification instead. That still needs the text field chosen by
                            // getContentText.
                            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
                        }
                    });
        }
    }

    private String getContentText(Map data) {
        String key;
        // Text comes from body for client_order_message, client_message and
        // send_promo_code_to_client, from header for client_news, and from msg for everything
        // else, including a null type.
        if (isClientOrderPush(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeMessage(data)) {
            key = "body";
        } else {
            key = isClientNews(data) ? "header" : "msg";
        }
        return (String) data.get(key);
    }

    private String resolveText(Context context, Map data) {
        String text = null;
        // For body-type pushes the msg field becomes the title, falling back to the app name when
        // it is empty. client_news uses msg as the title even when it is null, and chat gets a
        // fixed chat title.
        if (isClientOrderPush(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeMessage(data)) {
            text = (String) data.get("msg");
            if (!TextUtils.isEmpty(text))
                return text;
        } else if (isClientNews(data)) {
            return (String) data.get("msg");
        } else if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }
        return context.getString(R.string.app_name);
    }

    private boolean isClientOrderPush(Map data) {
        return TextUtils.equals((String) data.get("type"), "client_order_message");
    }
}
