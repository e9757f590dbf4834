/*
 * Stores per-order UI and status flags in AppPrefs under keys made by joining a fixed prefix with
 * identifiers. One group of keys appends an id and a phone. Another appends the order id and a
 * program key, which loadProgramKey resolves into the static programKey field right before each
 * access. The finished, untracked and completion-pending id sets are updated by copying the stored
 * set, changing the copy and writing it back. The boolean, long and tip readers pass explicit
 * defaults of false, -1 and 0.0.
 */
package app.orders;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import app.prefs.AppPrefs;
import tellato.VtmSelector;

public abstract class OrderStateStore {
    /**
     * Shared by all calls and overwritten on every loadProgramKey, so it holds the key from the
     * latest lookup. Each method reads it right after reloading, never relying on an earlier
     * value.
     */
    private static String programKey;

    /**
     * True only when a program key resolves and the stored value equals orderId ignoring case. For
     * example, orderId "a1" with program key "p" reads the key "order_created_from_dialoga1p".
     */
    public static boolean isOrderCreatedFromDialog(String orderId) {
        if (TextUtils.isEmpty(orderId) || !loadProgramKey()) {
            return false;
        }
        String storedOrderId = AppPrefs.getString("order_created_from_dialog" + orderId + programKey);
        return !TextUtils.isEmpty(storedOrderId) && storedOrderId.equalsIgnoreCase(orderId);
    }

    /**
     * Parts are joined with no separator, so id "7" with phone "555" gives the key
     * "order_in_queue_hidden7555", and a null part becomes the text "null".
     */
    public static boolean isOrderInQueueHidden(String id, String phone) {
        return AppPrefs.getBooleanOrDefault("order_in_queue_hidden" + id + phone, false);
    }

    public static boolean isPenaltyMsgShown(String id, String phone) {
        return AppPrefs.getBooleanOrDefault("penalty_msg_shown" + id + phone, false);
    }

    public static boolean isSuggestedCrewRejected(String id, String phone) {
        return AppPrefs.getBooleanOrDefault("suggested_crew_rejected" + id + phone, false);
    }

    public static void clearIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (loadProgramKey()) {
                AppPrefs.remove("i_am_coming_status" + orderId + programKey);
            }
        }
    }

    /**
     * The key is built from id and phone only. loadProgramKey here only requires that some program
     * key resolves, and nothing is removed when none does.
     */
    public static void clearIAmComingStatusByPair(String id, String phone) {
        if (!TextUtils.isEmpty(id)) {
            if (!TextUtils.isEmpty(phone)) {
                if (loadProgramKey()) {
                    AppPrefs.remove("i_am_coming_status" + id + phone);
                }
            }
        }
    }

    /**
     * Unlike the other program-key methods, orderId is not checked for emptiness, so a null
     * orderId is joined as the text "null".
     */
    public static void clearOrderTip(String orderId) {
        // programKey is reloaded here so the key matches the currently selected program.
        if (loadProgramKey()) {
            AppPrefs.remove("order_tip" + orderId + programKey);
        }
    }

    /**
     * Stored as given, and nothing in this class parses the string.
     */
    public static void saveFeedbackPhotos(String gsonPhotoFiles, String id, String phone) {
        AppPrefs.putString("feedback_photos" + id + phone, gsonPhotoFiles);
    }

    /**
     * The tip is narrowed to float before it is stored, and nothing is written when no program key
     * resolves. As in clearOrderTip, orderId is not checked.
     */
    public static void saveOrderTip(String orderId, double tip) {
        if (loadProgramKey()) {
            AppPrefs.putFloat("order_tip" + orderId + programKey, (float) tip);
        }
    }

    public static void markHoldSuccessMsgShown(String id, String phone) {
        AppPrefs.putBoolean("hold_success_msg_shown" + id + phone, true);
    }

    public static void markIAmComing(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (loadProgramKey()) {
                AppPrefs.putBoolean("i_am_coming_status" + orderId + programKey, true);
            }
        }
    }

    /**
     * As in clearIAmComingStatusByPair, the program key gates the write but is not part of the
     * key.
     */
    public static void markIAmComingByPair(String id, String phone) {
        if (!TextUtils.isEmpty(id)) {
            if (!TextUtils.isEmpty(phone)) {
                if (loadProgramKey()) {
                    AppPrefs.putBoolean("i_am_coming_status" + id + phone, true);
                }
            }
        }
    }

    public static void saveAccelerationDialogShown(String id, String phone, boolean shown) {
        AppPrefs.putBoolean("order_acceleration_dialog_shown" + id + phone, shown);
    }

    public static void saveAccelerationStartTime(String id, String phone, long startTime) {
        AppPrefs.putLong("order_acceleration_start_time" + id + phone, startTime);
    }

    public static void saveOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (loadProgramKey()) {
                AppPrefs.putString("order_created_from_dialog" + orderId + programKey, orderId);
            }
        }
    }

    public static void saveOrderCreateTime(String id, String phone, String creationTime) {
        AppPrefs.putString("order_create_time" + id + phone, creationTime);
    }

    public static void markOrderInQueueHidden(String id, String phone) {
        AppPrefs.putBoolean("order_in_queue_hidden" + id + phone, true);
    }

    public static void markPenaltyMsgShown(String id, String phone) {
        AppPrefs.putBoolean("penalty_msg_shown" + id + phone, true);
    }

    public static void markSuggestedCrewRejected(String id, String phone) {
        AppPrefs.putBoolean("suggested_crew_rejected" + id + phone, true);
    }

    /**
     * Works on a copy, so the set returned by the getter is never changed in place. The getter
     * must return a non-null set, or the HashSet constructor throws. Adding an id already present
     * leaves the contents as they were but still writes the set.
     */
    public static void addNeedToShowCompletionOrderId(long orderId) {
        Set<String> orderIds = getNeedToShowCompletionOrderIds();
        Set<String> updated = new HashSet<>(orderIds);
        updated.add(String.valueOf(orderId));
        AppPrefs.putStringSet("need_to_show_completion_order_ids", updated);
    }

    /**
     * Ids of 0 or less are ignored, and the rest follow the same copy-and-write steps.
     */
    public static void addFinishedOrderId(long orderId) {
        if (orderId > 0L) {
            Set<String> finishedIds = getFinishedOrderIds();
            Set<String> updated = new HashSet<>(finishedIds);
            updated.add(String.valueOf(orderId));
            AppPrefs.putStringSet("finished_orders", updated);
        }
    }

    /**
     * Accepts any id, including 0 and negative ones.
     */
    public static void addUntrackedOrderId(long orderId) {
        Set<String> ids = getUntrackedOrderIds();
        Set<String> updated = new HashSet<>(ids);
        updated.add(String.valueOf(orderId));
        AppPrefs.putStringSet("untracked_order_ids", updated);
    }

    // Falls back to the last stored program key when none is selected
    private static boolean loadProgramKey() {
        // Returns true only when a non-empty key ends up in programKey. When both sources are
        // empty, callers skip their read or write.
        programKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (programKey == null || programKey.isEmpty()) {
            programKey = AppPrefs.getString("LastProgramKey");
        }
        return !TextUtils.isEmpty(programKey);
    }

    public static void clearAccelerationDialogShown(String id, String phone) {
        AppPrefs.remove("order_acceleration_dialog_shown" + id + phone);
    }

    public static void clearAccelerationStartTime(String id, String phone) {
        AppPrefs.remove("order_acceleration_start_time" + id + phone);
    }

    public static void clearOrderCreateTime(String id, String phone) {
        AppPrefs.remove("order_create_time" + id + phone);
    }

    public static void clearFeedbackPhotos(String id, String phone) {
        AppPrefs.remove("feedback_photos" + id + phone);
    }

    /**
     * Drops the whole set in one call, not entry by entry.
     */
    public static void clearFinishedOrders() {
        AppPrefs.remove("finished_orders");
    }

    public static void clearHoldSuccessMsgShown(String id, String phone) {
        AppPrefs.remove("hold_success_msg_shown" + id + phone);
    }

    public static void clearOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (loadProgramKey()) {
                AppPrefs.remove("order_created_from_dialog" + orderId + programKey);
            }
        }
    }

    /**
     * Removing an id that is absent leaves the contents unchanged but still writes the set back.
     */
    public static void removeNeedToShowCompletionOrderId(long orderId) {
        Set<String> orderIds = getNeedToShowCompletionOrderIds();
        Set<String> updated = new HashSet<>(orderIds);
        updated.remove(String.valueOf(orderId));
        AppPrefs.putStringSet("need_to_show_completion_order_ids", updated);
    }

    public static void clearOrderInQueueHidden(String id, String phone) {
        AppPrefs.remove("order_in_queue_hidden" + id + phone);
    }

    public static void clearPenaltyMsgShown(String id, String phone) {
        AppPrefs.remove("penalty_msg_shown" + id + phone);
    }

    public static void clearSuggestedCrewRejected(String id, String phone) {
        AppPrefs.remove("suggested_crew_rejected" + id + phone);
    }

    public static void removeUntrackedOrderId(long orderId) {
        Set<String> ids = getUntrackedOrderIds();
        Set<String> updated = new HashSet<>(ids);
        updated.remove(String.valueOf(orderId));
        AppPrefs.putStringSet("untracked_order_ids", updated);
    }

    public static String getFeedbackPhotos(String id, String phone) {
        return AppPrefs.getString("feedback_photos" + id + phone);
    }

    public static Set<String> getFinishedOrderIds() {
        return AppPrefs.getStringSet("finished_orders");
    }

    /**
     * False covers an empty orderId, an unresolved program key and an unset flag alike, so the
     * three cases can't be told apart.
     */
    public static boolean isIAmComingStatusSet(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (loadProgramKey()) {
                return AppPrefs.getBooleanOrDefault("i_am_coming_status" + orderId + programKey, false);
            }
        }
        return false;
    }

    /**
     * -1 means no start time is stored.
     */
    public static long getAccelerationStartTime(String id, String phone) {
        return AppPrefs.getLongOrDefault("order_acceleration_start_time" + id + phone, -1L);
    }

    public static String getOrderCreateTime(String id, String phone) {
        return AppPrefs.getString("order_create_time" + id + phone);
    }

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return AppPrefs.getStringSet("need_to_show_completion_order_ids");
    }

    /**
     * When no program key resolves, this returns 0.0 without reading, the same answer as for an
     * order with no tip.
     */
    public static double getOrderTip(String orderId) {
        // Read with orderId plus programKey, the key saveOrderTip writes.
        if (loadProgramKey()) {
            return AppPrefs.getDoubleOrDefault("order_tip" + orderId + programKey, 0.0d);
        }
        return 0.0d;
    }

    public static Set<String> getUntrackedOrderIds() {
        return AppPrefs.getStringSet("untracked_order_ids");
    }

    public static boolean isHoldSuccessMsgShown(String id, String phone) {
        return AppPrefs.getBooleanOrDefault("hold_success_msg_shown" + id + phone, false);
    }

    public static boolean isAccelerationDialogShown(String id, String phone) {
        return AppPrefs.getBooleanOrDefault("order_acceleration_dialog_shown" + id + phone, false);
    }
}
