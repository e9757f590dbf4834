/*
 * Holds, in one lazily created instance, the push that opened the app and what is still pending
 * from it. setPushData stores the push's map and type, marks order, action and client as pending,
 * and signals pushStream. The is...Type methods then classify the push from its type and fields,
 * and clear or clearAll forget it in two depths. Push settings and the token live in
 * PushPreferences. updateToken and unregisterPush call the push service through a new client per
 * request, and loadCities caches the service's city list until clearPush or a null topic resets
 * it.
 */
package push;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.notifications.PushPreferences;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.api.push.PushApiService;
import settings.AuthPrefs;
import tellato.VtmSelector;

/**
 * The push that opened the app (its data and what kind of screen it asks for), the user's push
 * setting, and the registration of this device's push token with the push service.
 */
public class PushProvider {
    private static PushProvider instance;

    /**
     * A PublishSubject delivers only to observers subscribed at the moment of onNext, so one that
     * subscribes after the push arrived gets nothing.
     */
    private final PublishSubject<Boolean> pushStream = PublishSubject.create();
    private Map<String, String> pushData;
    private String type;
    private String pushClientId;
    private String pendingOrderId;
    private String pendingAction;
    private Object pendingPush;
    private Object chatRequest;
    private boolean routeHandled;
    private boolean restartPending;
    private boolean loaded;
    private List<String> cities = new ArrayList<>();

    public static synchronized PushProvider getInstance() {
        if (instance == null) {
            instance = new PushProvider();
        }
        return instance;
    }

    // The push being handled

    public Map<String, String> getPushData() {
        return pushData;
    }

    /**
     * Stores the push that opened the app; its order, chat and client parts become pending.
     */
    public void setPushData(Map<String, String> data) {
        pushData = data;
        // A null map clears the data and type but leaves the pending order, action, client and
        // chat request unchanged, and emits nothing.
        type = data == null ? null : data.get("type");
        routeHandled = false;
        if (data != null) {
            pendingOrderId = data.get("order_id");
            pendingAction = data.get("is_action");
            pushClientId = data.get("client_id");
            if ("chat_message".equals(type)) {
                // For a chat push the request is the order id string, which makes isChatRequested
                // true.
                chatRequest = data.get("order_id");
            }
            pushStream.onNext(true);
        }
    }

    public Map<String, String> getExtras() {
        return pushData;
    }

    public void setExtras(Map<String, String> extras) {
        setPushData(extras);
    }

    public void setType(String type) {
        this.type = type;
    }

    public Observable<Boolean> getPushStream() {
        return pushStream;
    }

    public boolean isHandled() {
        // True when there is no push map or the map is empty.
        return pushData == null || pushData.isEmpty();
    }

    private String get(String key) {
        return pushData == null ? null : pushData.get(key);
    }

    public String getOrderId() {
        return get("order_id");
    }

    public void setOrderId(String orderId) {
        put("order_id", orderId);
    }

    public boolean hasOrderId() {
        return !TextUtils.isEmpty(getOrderId());
    }

    public String getBundleId() {
        return get("order_bundle_id");
    }

    public void setBundleId(String bundleId) {
        put("order_bundle_id", bundleId);
    }

    private void put(String key, String value) {
        if (pushData == null) {
            // Does nothing without a push map. A null value removes the key, so setOrderId(null)
            // makes hasOrderId false. The change is made in the map passed to setPushData itself.
            return;
        }
        if (value == null) {
            pushData.remove(key);
        } else {
            pushData.put(key, value);
        }
    }

    public String getVtmKey() {
        return get("vtm_key");
    }

    public boolean isTaxiAction() {
        return "true".equalsIgnoreCase(get("is_action"));
    }

    // Kinds of push

    /** An order's push: its state, or a message in its chat. */
    public boolean isOrderType() {
        return "orderState".equals(type) || "chat_message".equals(type);
    }

    public boolean isPushOrder() {
        return isOrderType();
    }

    public boolean isJaldaToType() {
        // A bundle id of "0" counts as none, as does an empty one.
        return isOrderType() && !TextUtils.isEmpty(getBundleId()) && !"0".equals(getBundleId());
    }

    public boolean isNewOrderType() {
        return isOrderType() && "new".equals(get("state"));
    }

    public boolean isCrewAssignedType() {
        return isOrderType() && "crew_assigned".equals(get("state"));
    }

    /** An order's push that opens its tracking screen: a state other than new or crew assigned, or a chat message. */
    public boolean isSelectCrewType() {
        // Parsed as (order push and not crew_assigned and not new) or chat_message. An orderState
        // push with state "crew_at_place" is true, one with "new" is false, and a chat_message
        // push is true whatever its state.
        return isOrderType() && !isCrewAssignedType() && !isNewOrderType() || "chat_message".equals(type);
    }

    /** A push of another service than the selected one. */
    public boolean isOtherVtmType() {
        String vtmKey = getVtmKey();
        // An empty or absent vtm_key is false, so a push without one is treated as belonging to
        // the selected service.
        return !TextUtils.isEmpty(vtmKey) && !vtmKey.equals(VtmSelector.getInstance().getSelectedVtmKey());
    }

    public boolean isRouteRequest() {
        return isOtherVtmType();
    }

    public boolean isRouteHandled() {
        return routeHandled;
    }

    public void setRouteHandled(boolean handled) {
        routeHandled = handled;
    }

    public void setRestartPending(boolean pending) {
        restartPending = pending;
    }

    public boolean isAuthType() {
        return "needAuth".equals(type);
    }

    public boolean isSharingType() {
        return "referralCode".equals(type);
    }

    public boolean isNewsType() {
        return "client_news".equals(type);
    }

    public boolean isNews() {
        return isNewsType();
    }

    public boolean hasNews() {
        return isNewsType();
    }

    public boolean shouldShowNews() {
        // News waits while a restart is pending. clear resets that flag.
        return isNewsType() && !restartPending;
    }

    public void clearNews() {
        // Only a news push is cleared. Any other push stays in place.
        if (isNewsType()) {
            clear();
        }
    }

    public boolean isFamilyCardsType() {
        return "family_account_access_opened".equals(type);
    }

    public boolean isOrdersHistoryType() {
        return "employee_finished_order".equals(type);
    }

    public boolean isOrdersHistory() {
        return isOrdersHistoryType();
    }

    private boolean isBalanceType(String account) {
        // The account is a literal, so comparing it with a missing account_type gives false rather
        // than failing.
        return ("balance_changed".equals(type) || "send_promo_code_to_client".equals(type))
                && account.equals(get("account_type"));
    }

    public boolean isCashlessHistoryType() {
        return isBalanceType("cashless");
    }

    public boolean isBonusHistoryType() {
        return isBalanceType("bonus");
    }

    public boolean isCashlessAccount() {
        return isCashlessHistoryType();
    }

    public boolean isBonusAccount() {
        return isBonusHistoryType();
    }

    public String getPushClientId() {
        return pushClientId;
    }

    public void setPushClientId(String clientId) {
        pushClientId = clientId;
    }

    // What is still to be done for the push

    public boolean hasPendingOrder() {
        return !TextUtils.isEmpty(pendingOrderId);
    }

    public void setPendingOrderId(String orderId) {
        pendingOrderId = orderId;
    }

    public void setPendingAction(String action) {
        pendingAction = action;
    }

    public void setPendingPush(Object push) {
        pendingPush = push;
    }

    public void clearPendingPush(Object push) {
        // Sets pendingPush to the argument rather than null, while the order and action are always
        // cleared.
        pendingPush = push;
        pendingOrderId = null;
        pendingAction = null;
    }

    public boolean isChatRequested() {
        return chatRequest != null;
    }

    public void setChatRequest(Object request) {
        chatRequest = request;
    }

    /** Forgets the push that was handled. */
    public void clear() {
        // The pending order, action, push, chat request and push client id survive this. clearAll
        // resets them too.
        pushData = null;
        type = null;
        routeHandled = false;
        restartPending = false;
    }

    /** Forgets the push and all that was pending from it. */
    public void clearAll() {
        clear();
        clearPendingPush(null);
        chatRequest = null;
        pushClientId = null;
    }

    // Notifications

    public boolean hasPicture(Map data) {
        return data != null && !TextUtils.isEmpty((String) data.get("picture_url"));
    }

    /** "I'm coming" is offered on a push that the driver is waiting at the place. */
    public boolean isClientComingActionAvailable(Map data) {
        return data != null && "orderState".equals(data.get("type")) && "crew_at_place".equals(data.get("state"));
    }

    public boolean isSoundChannelsReset() {
        return PushPreferences.isChannelsUpdated();
    }

    public void markSoundChannelsReset() {
        PushPreferences.setChannelsUpdated();
    }

    // The user's setting and the token

    public boolean isEnabled() {
        return PushPreferences.isPushNotificationsAvailable();
    }

    public void setEnabled(boolean enabled) {
        PushPreferences.setPushNotificationsAvailable(enabled);
    }

    /** Pushes can arrive: they are on and the token is registered. */
    public boolean isActive() {
        // The token counts only after updateToken has recorded a successful registration.
        return isEnabled() && !TextUtils.isEmpty(PushPreferences.getPushToken()) && PushPreferences.isPushTokenProcessed();
    }

    public void setPushToken(String token) {
        PushPreferences.setPushToken(token);
        // A new token is marked unprocessed, so the next updateToken registers it even without
        // force.
        PushPreferences.setPushTokenProcessed(false);
    }

    public void setPushTopic(String topic) {
        // Only a null topic resets the city cache, so the next loadCities asks the service again.
        if (topic == null) {
            cities.clear();
            loaded = false;
        }
    }

    public void markUnregistered() {
        PushPreferences.setPushTokenProcessed(false);
    }

    /** On log out: the push and the registration are forgotten, the token stays for the next user. */
    public void clearPush() {
        clearAll();
        // The token stays in PushPreferences and is only marked unregistered, so updateToken can
        // register it again for the next user.
        markUnregistered();
        cities.clear();
        loaded = false;
    }

    /** Registers the token again, as for a new service. */
    public void refresh() {
        // The result and any error are ignored.
        updateToken(true).subscribeOn(Schedulers.io()).subscribe((ok, error) -> { });
    }

    /**
     * Registers this device's token for the signed-in user; true when it is registered (or there
     * is nothing to register).
     */
    public Single<Boolean> updateToken(boolean force) {
        String pushToken = PushPreferences.getPushToken();
        String authToken = AuthPrefs.getAuthToken();
        if (TextUtils.isEmpty(pushToken) || TextUtils.isEmpty(authToken)
                || (!force && PushPreferences.isPushTokenProcessed())) {
            // With no push token or no auth token there is nothing to send, so the call succeeds
            // with true. An already processed token is skipped the same way unless force is set.
            return Single.just(true);
        }
        return service().registerToken(authToken, pushToken, VtmSelector.getInstance().getSelectedVtmKey())
                .map(PushProvider::isOk)
                .doOnSuccess(PushPreferences::setPushTokenProcessed);
    }

    public Single<Boolean> unregisterPush(String pushToken, boolean clear) {
        return service().unregisterToken(pushToken)
                .map(PushProvider::isOk)
                .doOnSuccess(ok -> {
                    // Local state is dropped only when the service confirms and the caller asked
                    // for it.
                    if (ok && clear) {
                        clearPush();
                    }
                });
    }

    /** After the account is deleted: its token is taken off the push service. */
    public void unregister() {
        // The token is read first. Local state is then cleared whatever the request's outcome, and
        // the result is ignored.
        String pushToken = PushPreferences.getPushToken();
        clearPush();
        if (!TextUtils.isEmpty(pushToken)) {
            service().unregisterToken(pushToken).subscribeOn(Schedulers.io()).subscribe((ok, error) -> { });
        }
    }

    // Cities where the push service serves the user

    public List<String> getCities() {
        // This is the live list. clearPush empties it in place, while a successful load swaps in a
        // new list, so a list taken earlier stops updating.
        return cities;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Single<Boolean> loadCities(boolean force) {
        return loadCitiesForToken(AuthPrefs.getAuthToken(), force);
    }

    public Single<Boolean> loadCitiesForToken(String authToken, boolean force) {
        if (loaded && !force) {
            // A loaded list is reused unless force is set.
            return Single.just(true);
        }
        return service().getCities(authToken).map(response -> {
            if (!isOk(response)) {
                return false;
            }
            List<String> list = new ArrayList<>();
            // An ok response without data.cities fails here and ends the Single in an error. On
            // success, loaded is set only after the whole list is built.
            JsonArray array = response.getAsJsonObject("data").getAsJsonArray("cities");
            for (JsonElement city : array) {
                list.add(city.getAsString());
            }
            cities = list;
            loaded = true;
            return true;
        });
    }

    private static boolean isOk(JsonObject response) {
        // A response counts as ok only with a "code" of 0. A missing code or a null response is
        // false.
        return response != null && response.has("code") && response.get("code").getAsInt() == 0;
    }

    private static PushApiService service() {
        return new PushApiClient().createService();
    }
}
