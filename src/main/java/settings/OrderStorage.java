/*
 * Keeps order data in the app preferences under string keys. Per-order values use keys built by
 * key() from a field name, the order id and the VTM key. The two id lists are kept as string sets
 * that every change reads, copies, edits and writes back whole. One state copy is shared by all
 * orders, and each order's cost sits under a key made from its order id alone.
 */
package settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.prefs.AppPrefs;

/**
 * What the app remembers about the client's orders across restarts, in the preferences: the ids
 * of the active orders (polled for their state), and per order (by id and company key) what has
 * been shown or done, its cost, times and last seen state.
 */
public abstract class OrderStorage {

    /**
     * Holds the ids of active orders; clear() walks it to drop each order's cost.
     */
    private static final String ORDER_IDS = "order_ids";
    /**
     * Holds the ids put off for later, kept apart from ORDER_IDS.
     */
    private static final String LATER_IDS = "order_later_ids";
    /**
     * A single value for all orders, so saving it for one order replaces what was saved for
     * another.
     */
    private static final String STATE_COPY = "order_state_copy";
    private static final String PHONE = "order_phone";
    private static final String MESSAGE_TEXT = "order_message_text";
    /**
     * Every per-order boolean name that resetOrderCache wipes; a new flag must be added here or a
     * reset leaves it behind.
     */
    private static final String[] FLAGS = {"viewed", "rating_shown", "feedback_sent", "cancelled", "progress",
            "done", "message", "notice", "confirmed", "link"};

    /**
     * Joins the parts with underscores, e.g. name "viewed", order "42", VTM key "abc" gives
     * "order_viewed_42_abc"; a null part becomes "null" through string concatenation.
     */
    private static String key(String name, String orderId, String vtmKey) {
        return "order_" + name + "_" + orderId + "_" + vtmKey;
    }

    private static void setFlag(String name, String orderId, String vtmKey, boolean value) {
        AppPrefs.putBoolean(key(name, orderId, vtmKey), value);
    }

    private static boolean getFlag(String name, String orderId, String vtmKey) {
        return AppPrefs.getBoolean(key(name, orderId, vtmKey));
    }

    /**
     * Returns a new HashSet, so callers may edit it without touching the stored set; a missing set
     * gives an empty one, and each element is turned into a string with String.valueOf.
     */
    private static Set<String> getSet(String key) {
        Set stored = AppPrefs.getStringSet(key);
        Set<String> result = new HashSet<>();
        if (stored != null) {
            for (Object id : stored) {
                result.add(String.valueOf(id));
            }
        }
        return result;
    }

    // region Active orders

    public static void addOrderId(long orderId) {
        // The long id is stored as its decimal string, e.g. 42 becomes "42"; adding an id already
        // present leaves the set as it was.
        Set<String> ids = getSet(ORDER_IDS);
        ids.add(String.valueOf(orderId));
        AppPrefs.putStringSet(ORDER_IDS, ids);
    }

    public static void removeOrderId(long orderId) {
        Set<String> ids = getSet(ORDER_IDS);
        // Removing an id that is not in the set still writes the unchanged set back.
        ids.remove(String.valueOf(orderId));
        AppPrefs.putStringSet(ORDER_IDS, ids);
    }

    /** The orders put off for later, which the order lists leave out. */
    public static Set<String> getOrderIds() {
        return getSet(LATER_IDS);
    }

    /**
     * The list order follows HashSet iteration, not the order in which ids were added.
     */
    public static List<String> getOrderIdList() {
        return new ArrayList<>(getSet(ORDER_IDS));
    }

    /** Orders the client chose to see later (their finish screen is put off). */
    public static void saveOrderLater(long orderId) {
        Set<String> ids = getSet(LATER_IDS);
        ids.add(String.valueOf(orderId));
        AppPrefs.putStringSet(LATER_IDS, ids);
    }

    public static void removeOrderLater(long orderId) {
        Set<String> ids = getSet(LATER_IDS);
        ids.remove(String.valueOf(orderId));
        AppPrefs.putStringSet(LATER_IDS, ids);
    }

    /** Forgets every order. */
    public static void clear() {
        // Removes only each active order's cost key; the flags, times and notes kept under keys
        // with a VTM key stay until resetOrderCache is called for that order.
        for (String id : getSet(ORDER_IDS)) {
            removeOrderState(id);
        }
        AppPrefs.remove(ORDER_IDS);
        AppPrefs.remove(LATER_IDS);
        AppPrefs.remove(STATE_COPY);
    }

    // endregion

    // region Per order

    public static void markOrderViewed(String orderId, String vtmKey) {
        setFlag("viewed", orderId, vtmKey, true);
    }

    public static void markOrderRatingShown(String orderId, String vtmKey) {
        setFlag("rating_shown", orderId, vtmKey, true);
    }

    public static void markOrderFeedbackSent(String orderId, String vtmKey) {
        setFlag("feedback_sent", orderId, vtmKey, true);
    }

    /** The rating was asked for or sent. */
    public static boolean isOrderRated(String orderId, String vtmKey) {
        // Either flag is enough, so an order counts as rated once the prompt was shown, even if no
        // feedback was sent.
        return getFlag("rating_shown", orderId, vtmKey) || getFlag("feedback_sent", orderId, vtmKey);
    }

    public static void saveOrderCancel(String orderId, String vtmKey) {
        setFlag("cancelled", orderId, vtmKey, true);
    }

    public static boolean isOrderCanceled(String orderId, String vtmKey) {
        return getFlag("cancelled", orderId, vtmKey);
    }

    public static void saveOrderProgress(String orderId, String vtmKey) {
        setFlag("progress", orderId, vtmKey, true);
    }

    public static void markOrderDone(String orderId, String vtmKey) {
        setFlag("done", orderId, vtmKey, true);
    }

    /**
     * Reads the "done" flag that markOrderDone sets.
     */
    public static boolean isOrderPaid(String orderId, String vtmKey) {
        return getFlag("done", orderId, vtmKey);
    }

    public static void saveOrderMessage(String orderId, String vtmKey) {
        setFlag("message", orderId, vtmKey, true);
    }

    /** The client was told about the crew offered. */
    public static void saveOrderNotice(String orderId, String vtmKey) {
        setFlag("notice", orderId, vtmKey, true);
    }

    public static boolean isCrewSuggested(String orderId, String vtmKey) {
        return getFlag("notice", orderId, vtmKey);
    }

    public static void setOrderConfirmed(String orderId, String vtmKey, boolean confirmed) {
        // False is written as a stored value, not a removed key.
        setFlag("confirmed", orderId, vtmKey, confirmed);
    }

    public static boolean isOrderUpdated(String orderId, String vtmKey) {
        // Reads the same "confirmed" flag that setOrderConfirmed writes.
        return getFlag("confirmed", orderId, vtmKey);
    }

    public static void saveOrderLink(String orderId, String vtmKey) {
        setFlag("link", orderId, vtmKey, true);
    }

    public static void resetOrderCrew(String orderId, String vtmKey) {
        // Drops the key instead of writing false, so the flag reads as unset afterwards.
        AppPrefs.remove(key("notice", orderId, vtmKey));
    }

    public static void resetOrderLocation(String orderId, String vtmKey) {
        AppPrefs.remove(key("progress", orderId, vtmKey));
    }

    /** Forgets everything marked on the order. */
    public static void resetOrderCache(String orderId, String vtmKey) {
        // Removes only the FLAGS names; the start time, saved time, note and cost keys are left.
        for (String flag : FLAGS) {
            AppPrefs.remove(key(flag, orderId, vtmKey));
        }
    }

    public static void saveOrderCost(String orderId, double cost) {
        // Keyed by order id only, with no VTM key, and stored as text, e.g. 150.5 becomes "150.5".
        AppPrefs.putString("order_cost_" + orderId, String.valueOf(cost));
    }

    public static double getOrderCost(String orderId, String vtmKey) {
        String cost = AppPrefs.getString("order_cost_" + orderId);
        // A missing or empty value gives 0; the vtmKey argument is not part of the key read.
        return cost == null || cost.isEmpty() ? 0 : Double.parseDouble(cost);
    }

    public static void saveOrderStartTime(String orderId, String vtmKey, String time) {
        // Not among FLAGS, so it survives resetOrderCache.
        AppPrefs.putString(key("start_time", orderId, vtmKey), time);
    }

    public static String getOrderStartTime(String orderId, String vtmKey) {
        return AppPrefs.getString(key("start_time", orderId, vtmKey));
    }

    public static void saveOrderTime(String orderId, String vtmKey, long time) {
        // Stored as a long under the "time" name, separate from the start time string.
        AppPrefs.putLong(key("time", orderId, vtmKey), time);
    }

    public static long getOrderSavedTime(String orderId, String vtmKey) {
        return AppPrefs.getLong(key("time", orderId, vtmKey));
    }

    public static void saveOrderNote(String note, String orderId, String vtmKey) {
        AppPrefs.putString(key("note", orderId, vtmKey), note);
    }

    // endregion

    // region Last seen state

    public static void saveStateCopy(String state) {
        // Overwrites the one copy shared by every order.
        AppPrefs.putString(STATE_COPY, state);
    }

    public static boolean isOrderStateMatch(String state) {
        // A null state never matches, even when nothing is stored.
        return state != null && state.equals(AppPrefs.getString(STATE_COPY));
    }

    public static boolean isOrderProcessed(String status) {
        // Gives the same result as isOrderStateMatch.
        return isOrderStateMatch(status);
    }

    public static String getSavedOrderState(String orderId, String vtmKey) {
        // Returns the shared copy whatever order id and VTM key are passed.
        return AppPrefs.getString(STATE_COPY);
    }

    public static void removeOrderState(String orderId) {
        // Only the cost key is removed here.
        AppPrefs.remove("order_cost_" + orderId);
    }

    // endregion

    // region Plain values

    public static void saveOrderPair(String first, String second) {
        // The key is "order_pair_" followed by the first value, so saving again under the same
        // first value replaces the second.
        AppPrefs.putString("order_pair_" + first, second);
    }

    public static void putOrderPair(String first, String second) {
        saveOrderPair(first, second);
    }

    public static void saveOrderPhone(String phone) {
        AppPrefs.putString(PHONE, phone);
    }

    public static void saveOrderMessageText(String message) {
        AppPrefs.putString(MESSAGE_TEXT, message);
    }

    public static void removeOrderKey(String key) {
        // Removes the key exactly as given, with no prefix or order parts added.
        AppPrefs.remove(key);
    }

    // endregion
}
