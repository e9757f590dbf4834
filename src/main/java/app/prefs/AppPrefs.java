/*
 * Static wrapper over the application's default SharedPreferences, with typed getters and setters
 * and a migration that runs when the app version changes. Plain put and remove use apply, which
 * updates memory at once and writes to disk later. The *Now variants use commit, which writes
 * before returning. Getters without a default return "", -1, false or an empty set. The migration
 * snapshots the values it keeps, wipes everything, writes them back and then stores the current
 * version.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.address.AddressHistory;
import app.tracking.CrewTypesCache;
import routes.RouteManager;

import java.util.Collections;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

import startup.InitialDataLoader;

public abstract class AppPrefs {

    private static SharedPreferences getPrefs() {
        // The prefs are looked up on every call through the application instance, so this needs
        // the application to exist.
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    private static void clearAll() {
        // The in-memory map is emptied at once, so reads right after this already see nothing,
        // even though the disk write is deferred.
        getPrefs().edit().clear().apply();
    }

    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        return info.versionCode;
    }

    private static boolean isVersionChanged() {

        // No stored version, as on a fresh install, counts as changed, so the migration runs on
        // first launch.
        if (!getPrefs().contains("AppVersion")) {
            return true;
        }
        try {
            Context context = TaxophoneApplication.instance();
            int currentVersion = getAppVersionCode(context);
            int cachedVersion = getInt("AppVersion");
            return (cachedVersion != currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup counts as unchanged, so the migration is skipped rather than
            // wiping the prefs.
            return false;
        }
    }

    public static void clearExceptSessionKeys() {
        // The values are read before clearAll removes them. Missing strings come back as "" and a
        // missing AppVersion as -1, and these are written back, so the keys exist afterwards with
        // those values.
        String lastProgramKey = getString("LastProgramKey");
        String selectedCity = getString("selectedCity");
        String pushToken = getString("PushToken");
        int appVersion = getInt("AppVersion");

        clearAll();

        // Сохранение ключей сессии
        putString("LastProgramKey", lastProgramKey);
        putString("selectedCity", selectedCity);
        putString("PushToken", pushToken);
        // If AppVersion was absent, -1 is stored here; isVersionChanged then finds the key, sees
        // -1 differ from the real code and runs the migration.
        putInt("AppVersion", appVersion);
    }

    public static void migrateOnVersionChange() {
        if (isVersionChanged()) {
            // Every value to keep is read into a local before the wipe at clearAll below, because
            // nothing survives it.
            String authToken = getString("AuthToken");
            String login = getString("PhoneNumber");
            String userName = getString("UserName");
            String lastProgramKey = getString("LastProgramKey");
            String selectedCity = getString("selectedCity");
            String pushToken = getString("PushToken");
            boolean pushTokenIsProcessed = getBoolean("PushTokenProcessed");
            String preferredCrewGroupType = getString("PreferdeCrewGroupType");
            String appId = getString("AppId");
            String addressesHistory = getString("AddressesHistory");
            // A missing policy version reads as -1, and the guard further down then leaves the key
            // absent rather than storing -1.
            int privacyPolicyVersion = getInt("PrivacyPolicyVersion");

            String promoCode = "";
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(lastProgramKey)) {
                // The invite promo code key combines login and program key, so it is read only
                // when both are non-empty, and written back under the same composed key.
                promoCode = getString("InvitePromoCode" + login + lastProgramKey);
            }

            int ordersCounter = getIntOrDefault("OrdersCounter", 0);
            long ordersCounterChangeTs = getLongOrDefault("OrdersCounterChangeTs", 0);
            int referralShareCounter = getIntOrDefault("ReferralShareCounter", 0);
            long referralShareCounterChangeTs = getLongOrDefault("ReferralShareCounterChangeTs", 0);
            int promoApplyCounter = getIntOrDefault("PromoApplyCounter", 0);
            long promoApplyCounterChangeTs = getLongOrDefault("PromoApplyCounterChangeTs", 0);
            promoApplyCounter = getIntOrDefault("PromoApplyCounter", 0);
            promoApplyCounterChangeTs = getLongOrDefault("PromoApplyCounterChangeTs", 0);
            // getDoubleOrDefault reads a float, and the value is written back as a float with
            // putFloat, so the type stored stays the same.
            double ordersTotalAmount = getDoubleOrDefault("OrdersTotalAmount", 0);
            long ordersTotalAmountChangeTs = getLongOrDefault("OrdersTotalAmountChangeTs", 0);
            boolean referralObtained = getBooleanOrDefault("ReferralObtained", false);
            String installReferrer = getString("InstallReferrer");
            boolean referralProcessed = getBooleanOrDefault("ReferralProcessed", false);
            boolean firstRunExists = getBooleanOrDefault("FirstRunExists", false);
            int runCounter = getIntOrDefault("RunCounter", 0);
            Set finishedOrders = getStringSet("finished_orders");
            long unreadNewsNum = getLongOrDefault("unread_news_num" + lastProgramKey, 0);
            boolean needToShowRateAppDialog = getBooleanOrDefault("NeedToShowRateAppDialog", true);
            String selectedLanguageCode = getString("SelectedLanguageCode");


            // Each put after this uses its own editor with apply. Each is applied to memory in
            // order, so later reads see the rebuilt values.
            clearAll();

            // Сохранение параметров пользователя
            putString("AuthToken", authToken);
            putString("PhoneNumber", login);
            putString("UserName", userName);
            putString("LastProgramKey", lastProgramKey);
            putString("selectedCity", selectedCity);
            putString("PushToken", pushToken);
            putBoolean("PushTokenProcessed", pushTokenIsProcessed);
            putString("PreferdeCrewGroupType", preferredCrewGroupType);
            putString("AppId", appId);
            if (privacyPolicyVersion > -1) {
                putInt("PrivacyPolicyVersion", privacyPolicyVersion);
            }

            // The address history string is handed to AddressHistory.restore instead of being
            // written back here.
            AddressHistory.restore(addressesHistory);

            // The promo code, language and install referrer are written only when non-empty, so
            // they stay absent otherwise. The counters and flags below are written back even when
            // they hold their defaults.
            if (!TextUtils.isEmpty(promoCode)) {
                putString("InvitePromoCode" + login + lastProgramKey, promoCode);
            }

            if (!TextUtils.isEmpty(selectedLanguageCode))
                putString("SelectedLanguageCode", selectedLanguageCode);

            putInt("OrdersCounter", ordersCounter);
            putLong("OrdersCounterChangeTs", ordersCounterChangeTs);
            putInt("ReferralShareCounter", referralShareCounter);
            putLong("ReferralShareCounterChangeTs", referralShareCounterChangeTs);
            putInt("PromoApplyCounter", promoApplyCounter);
            putLong("PromoApplyCounterChangeTs", promoApplyCounterChangeTs);
            putInt("PromoApplyCounter", promoApplyCounter);
            putLong("PromoApplyCounterChangeTs", promoApplyCounterChangeTs);
            putFloat("OrdersTotalAmount", (float) ordersTotalAmount);
            putLong("OrdersTotalAmountChangeTs", ordersTotalAmountChangeTs);
            putBoolean("ReferralObtained", referralObtained);
            putBoolean("ReferralProcessed", referralProcessed);
            putBoolean("FirstRunExists", firstRunExists);
            putInt("RunCounter", runCounter);
            putBoolean("NeedToShowRateAppDialog", needToShowRateAppDialog);

            if (!TextUtils.isEmpty(installReferrer)) {
                putString("InstallReferrer", installReferrer);
            }

            // The unread news count is kept only when it is positive.
            if (unreadNewsNum > 0) {
                putLong("unread_news_num" + lastProgramKey, unreadNewsNum);
            }

            if ((finishedOrders != null) && (!finishedOrders.isEmpty())) {
                putStringSet("finished_orders", finishedOrders);
            }

            // Loading starts after the prefs are rebuilt and before the new AppVersion is stored.
            InitialDataLoader.getInstance().startLoading();

            // Получение текущей версии приложения
            Context context = TaxophoneApplication.instance();
            try {
                int appVersion = getAppVersionCode(context);
                // Storing the current code makes isVersionChanged return false on the next launch.
                // A failure here throws RuntimeException, whereas the same failure in
                // isVersionChanged returns false.
                putInt("AppVersion", appVersion);
            } catch (PackageManager.NameNotFoundException exception) {
                throw new RuntimeException("Could not get package name: " + exception);
            }

            // Both caches are told about the version change with the program key that was carried
            // across the wipe.
            CrewTypesCache.getInstance().onVersionChanged(lastProgramKey);
            RouteManager.getInstance().onVersionChanged(lastProgramKey);
        }
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * commit blocks until the change is written to disk; its success result is ignored.
     */
    public static void removeNow(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putStringNow(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key) {
        // A missing key yields "" and not null, so callers can call equals on the result.
        return getPrefs().getString(key, "");
    }

    public static void putStringSet(String key, Set value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public static Set getStringSet(String key) {
        // The default for a missing key is an empty immutable set.
        return getPrefs().getStringSet(key, Collections.emptySet());
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key) {
        // -1 marks a missing key and cannot be told apart from a stored -1.
        return getPrefs().getInt(key, -1);
    }

    public static int getIntOrDefault(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(String key) {
        // -1 marks a missing key, as in getInt.
        return getPrefs().getLong(key, -1);
    }

    public static long getLongOrDefault(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static double getDoubleOrDefault(String key, double def) {
        // Doubles are held as floats, so precision is lost; e.g. 1234567.89 comes back as
        // 1234567.875.
        return getPrefs().getFloat(key, (float) def);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false; use getBooleanOrDefault when the default must be true.
        return getPrefs().getBoolean(key, false);
    }

    public static boolean getBooleanOrDefault(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }
}
