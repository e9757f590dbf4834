/*
 * Reads and writes the push token and three push-related flags in AppPrefs under fixed keys; each
 * getter uses the same key as its setter. When nothing is stored, notifications count as
 * available, while channels-updated and token-processed read as false.
 */
package app.notifications;

import app.prefs.AppPrefs;

public abstract class PushPreferences {
    public static boolean isPushNotificationsAvailable() {
        return AppPrefs.getBooleanOrDefault("PushNotificationsAvailable", true);
    }

    public static String getPushToken() {
        return AppPrefs.getString("PushToken");
    }

    public static boolean isChannelsUpdated() {
        return AppPrefs.getBooleanOrDefault("channels_updated", false);
    }

    public static boolean isPushTokenProcessed() {
        return AppPrefs.getBooleanOrDefault("PushTokenProcessed", false);
    }


    /**
     * This flag can only be turned on; nothing here ever writes false under this key.
     */
    public static void setChannelsUpdated() {
        AppPrefs.putBoolean("channels_updated", true);
    }

    public static void setPushNotificationsAvailable(boolean availablePushNotifications) {
        AppPrefs.putBoolean("PushNotificationsAvailable", availablePushNotifications);
    }

    public static void setPushToken(String pushToken) {
        AppPrefs.putString("PushToken", pushToken);
    }

    public static void setPushTokenProcessed(boolean processedPushToken) {
        AppPrefs.putBoolean("PushTokenProcessed", processedPushToken);
    }
}
