/*
 * Keeps payment choices that must outlive a screen in one private preferences file, so they are
 * still there when the app starts again. Per-order entries hold a value, the card and its VTM, a
 * bonus code and flag, an assign flag and the gate's payment id; per-client entries hold a card
 * and a payment type, with one shared last type. Every public method is static and builds a key
 * from a fixed prefix plus an id, then reads or writes through the four private helpers.
 * Order-card marking depends on call order: saveCardId must store a card before
 * setOrderCardFlag(true, ...) can copy it to an order. removeDeletedCard is the only method that
 * scans every entry.
 */
package paymentprefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Stored payment choices that outlive the screen: per order (the VTM value saved for it, the card
 * it is paid with, its bonus code and flag, the gate's payment id) and per client (the payment
 * type and card chosen last). PaymentController wraps it.
 */
public final class OrderPaymentStore {

    /**
     * Per-order and per-client keys are a prefix followed by the id's decimal text. Order 42 maps
     * to "order_value_42" whether it is passed as the long 42 or the string "42", so the long and
     * String overloads reach the same entries.
     */
    private static final String PREFS = "order_payment";
    private static final String ORDER_VALUE = "order_value_";
    private static final String ORDER_CARD = "order_card_";
    /**
     * This prefix begins with ORDER_CARD's text, so any match on the ORDER_CARD prefix also
     * catches these VTM entries unless they are excluded, as removeDeletedCard does.
     */
    private static final String ORDER_CARD_VTM = "order_card_vtm_";
    private static final String ASSIGN_CARD = "assign_card_";
    private static final String BONUS = "bonus_";
    private static final String BONUS_FLAG = "bonus_flag_";
    private static final String PAYMENT_ID = "payment_id_";
    private static final String CLIENT_CARD = "client_card_";
    private static final String CLIENT_TYPE = "client_type_";
    private static final String LAST_TYPE = "last_type";
    private static final String CARD_ID = "card_id";
    private static final String CARD_FLAG = "card_flag";
    private static final String GPAY_TRANSACTION = "gpay_transaction";

    private OrderPaymentStore() {
    }

    /**
     * Android returns the same SharedPreferences object for the same file name, so separate calls
     * here see each other's applied edits.
     */
    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    private static void put(String key, String value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // straight after a put already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * All the given keys are removed in one edit and one apply, so they disappear together.
     */
    private static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    // order values
    public static void saveOrderValue(String orderId, String value) {
        put(ORDER_VALUE + orderId, value);
    }

    /** Removes the order's value only when it is the given one. */
    public static void removeOrderValue(String orderId, String value) {
        // Removal happens only on an exact match. A null value never matches, and a stored "a"
        // survives a call made with "b".
        String stored = getString(ORDER_VALUE + orderId);
        if (stored != null && stored.equals(value)) {
            remove(ORDER_VALUE + orderId);
        }
    }

    /**
     * True for any stored value, whereas hasOrderFlag also needs the value to match.
     */
    public static boolean isOrderFlagSet(String orderId) {
        return prefs().contains(ORDER_VALUE + orderId);
    }

    public static boolean hasOrderFlag(String orderId, String value) {
        String stored = getString(ORDER_VALUE + orderId);
        return stored != null && stored.equals(value);
    }

    public static String getOrderCardValue(long orderId) {
        return getString(ORDER_VALUE + orderId);
    }

    public static void clearCachedOrderValue(long orderId) {
        remove(ORDER_VALUE + orderId);
    }

    // the card of an order
    public static void saveCardId(String cardId) {
        put(CARD_ID, cardId);
    }

    public static void setCardFlag(boolean flag) {
        prefs().edit().putBoolean(CARD_FLAG, flag).apply();
    }

    /** Set: the order (of the given VTM) is paid with the card saved last; cleared: it is not. */
    public static void setOrderCardFlag(boolean flag, String orderId, String vtmKey) {
        // The card comes from the last saveCardId call. With flag true but no card saved, control
        // falls to the else branch and the order's card is cleared instead of set.
        String cardId = getString(CARD_ID);
        if (flag && cardId != null) {
            // The card and its VTM go in one edit. A null vtmKey acts as a removal in
            // SharedPreferences, so the order is left with no VTM entry.
            prefs().edit().putString(ORDER_CARD + orderId, cardId).putString(ORDER_CARD_VTM + orderId, vtmKey).apply();
        } else {
            remove(ORDER_CARD + orderId, ORDER_CARD_VTM + orderId);
        }
    }

    public static String getOrderCardId(String orderId, String vtmKey) {
        // Without a stored VTM the card is returned for any vtmKey. Otherwise the keys must match:
        // a card saved under "a" gives null when asked for with "b".
        String vtm = getString(ORDER_CARD_VTM + orderId);
        return vtm == null || vtm.equals(vtmKey) ? getString(ORDER_CARD + orderId) : null;
    }

    /**
     * Checks only the card key and ignores its VTM, so this can be true while getOrderCardId
     * returns null.
     */
    public static boolean hasOrderCard(long orderId) {
        return prefs().contains(ORDER_CARD + orderId);
    }

    public static void removeOrderCard(String orderId) {
        remove(ORDER_CARD + orderId, ORDER_CARD_VTM + orderId);
    }

    public static void clearOrderCard(long orderId) {
        removeOrderCard(String.valueOf(orderId));
    }

    public static void clearCachedCard(long orderId) {
        removeOrderCard(String.valueOf(orderId));
    }

    public static void setAssignCardFlag(String orderId, String vtmKey, boolean flag) {
        // The key joins order and VTM, for example "assign_card_42_k" for order 42 and key "k".
        // Neither clearOrder nor clearOrderPayment removes these keys.
        prefs().edit().putBoolean(ASSIGN_CARD + orderId + "_" + vtmKey, flag).apply();
    }

    public static boolean isOrderMarked(String orderId, String vtmKey) {
        return prefs().getBoolean(ASSIGN_CARD + orderId + "_" + vtmKey, false);
    }

    // bonuses of an order
    public static void storeBonusCode(long orderId, String code) {
        put(BONUS + orderId, code);
    }

    public static String getCachedBonus(long orderId) {
        String bonus = getString(BONUS + orderId);
        // Returns "" when no code is stored, so callers need hasCachedValue to tell a missing code
        // from a stored one.
        return bonus != null ? bonus : "";
    }

    public static boolean hasCachedValue(long orderId) {
        return prefs().contains(BONUS + orderId);
    }

    public static void clearCachedBonus(long orderId) {
        remove(BONUS + orderId);
    }

    public static void clearSavedBonus(long orderId) {
        remove(BONUS + orderId, BONUS_FLAG + orderId);
    }

    public static void setBonusFlag(long orderId, boolean flag) {
        prefs().edit().putBoolean(BONUS_FLAG + orderId, flag).apply();
    }

    public static void setOrderBonusFlag(long orderId, boolean flag) {
        setBonusFlag(orderId, flag);
    }

    public static boolean hasOrderBonusFlag(long orderId) {
        return prefs().getBoolean(BONUS_FLAG + orderId, false);
    }

    public static void clearOrderBonus(long orderId) {
        remove(BONUS_FLAG + orderId);
    }

    // the gate's payment of an order
    public static void savePaymentId(long orderId, String paymentId) {
        put(PAYMENT_ID + orderId, paymentId);
    }

    public static boolean isOrderPaid(long orderId) {
        return prefs().contains(PAYMENT_ID + orderId);
    }

    public static boolean hasOrderPaid(long orderId) {
        return isOrderPaid(orderId);
    }

    public static void clearCardPayment(long orderId) {
        remove(PAYMENT_ID + orderId);
    }

    public static void clearOrderPayment(long orderId) {
        // Removes the payment id, the bonus flag and the card with its VTM, but keeps the order
        // value and the bonus code.
        remove(PAYMENT_ID + orderId, BONUS_FLAG + orderId, ORDER_CARD + orderId, ORDER_CARD_VTM + orderId);
    }

    public static void clearCachedOrder(long orderId) {
        clearOrder(String.valueOf(orderId));
    }

    /** Everything stored for the order. */
    public static void clearOrder(String orderId) {
        // Removes all six per-order keys in one apply. The assign flags are keyed by order plus
        // VTM and are not included.
        remove(ORDER_VALUE + orderId, ORDER_CARD + orderId, ORDER_CARD_VTM + orderId, BONUS + orderId,
                BONUS_FLAG + orderId, PAYMENT_ID + orderId);
    }

    // clients
    public static void setClientCardId(String cardId, int clientId) {
        // The int id becomes the same key text that getClientCardId builds from a String, so
        // client 7 and "7" share one entry.
        put(CLIENT_CARD + clientId, cardId);
    }

    public static String getClientCardId(String clientId) {
        return getString(CLIENT_CARD + clientId);
    }

    public static void clearClientCard(String clientId) {
        remove(CLIENT_CARD + clientId);
    }

    public static void clearCardValue(long clientId) {
        remove(CLIENT_CARD + clientId);
    }

    public static void setClientPaymentType(String type, int clientId) {
        // One edit writes both keys, so LAST_TYPE always holds the type from the most recent call,
        // whichever client made it.
        prefs().edit().putString(CLIENT_TYPE + clientId, type).putString(LAST_TYPE, type).apply();
    }

    public static String getPaymentType(int clientId) {
        return getSavedPaymentType(clientId);
    }

    /** Never null: "" when the client has no saved type. */
    public static String getSavedPaymentType(int clientId) {
        String type = getString(CLIENT_TYPE + clientId);
        return type != null ? type : "";
    }

    public static String getLastPaymentType() {
        String type = getString(LAST_TYPE);
        return type != null ? type : "";
    }

    public static void clearClientPaymentType(int clientId) {
        remove(CLIENT_TYPE + clientId);
    }

    /** A card that is gone is dropped from every client and order that used it. */
    public static void removeDeletedCard(String cardId) {
        // A null card id returns before anything is read or removed.
        if (cardId == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        // Removals are collected in a separate editor while the snapshot from getAll is read, then
        // applied once at the end.
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            String key = entry.getKey();
            // Because && binds tighter than ||, a key matches when it is a client card, or an
            // order card that is not an order-card VTM, or exactly CARD_ID. The stored value is
            // compared as text ignoring case, so a stored "ABC" is removed for "abc".
            if ((key.startsWith(CLIENT_CARD) || key.startsWith(ORDER_CARD) && !key.startsWith(ORDER_CARD_VTM)
                    || key.equals(CARD_ID)) && cardId.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void removeCardFromCache(String cardId) {
        removeDeletedCard(cardId);
    }

    public static void saveGpayTransaction(String json) {
        put(GPAY_TRANSACTION, json);
    }
}
