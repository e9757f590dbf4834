/*
 * Keeps the user's clients in a copy-on-write list that fetchClients replaces whole, after
 * checkResponse has accepted the HTTP status and the body's code field. The selected client is not
 * stored as an object: each call resolves the id kept in the preferences against the current list
 * and falls back to the first client. When a list change or a selection leaves a client to
 * resolve, that client is pushed into a BehaviorProcessor, so a new subscriber gets the latest one
 * at once. Every network call sits inside Single.fromCallable and so runs only on subscription, on
 * the caller's scheduler; profile updates post and then reload the list.
 */
package clientinfo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import api.ApiClient;
import api.ApiErrorException;
import app.prefs.AppPrefs;
import auth.AuthManager;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * The clients of the signed-in user (individual, entity, family accounts) and which of them the
 * order is made for. Loaded from the server's getClientInfo ({code, data:{clients:[ClientInfo]}})
 * and changed with updateClientInfo; the selected client id is kept in the preferences.
 */
public class ClientInfoManager {

    /**
     * Preference key of the selected client's id; when nothing is stored, getClientInfo looks up
     * -1.
     */
    private static final String SELECTED_CLIENT_KEY = "selected_client_id";

    /**
     * Created on first use by getInstance and shared by the whole app.
     */
    private static ClientInfoManager instance;

    /**
     * Volatile so a list swapped in by fetchClients on a worker thread is seen by other threads;
     * copy-on-write so the loops below can iterate while saveClientInfo writes without a
     * ConcurrentModificationException.
     */
    private volatile List<ClientInfo> clients = new CopyOnWriteArrayList<>();
    /**
     * Replays the last client it received to each new subscriber; it emits nothing until some
     * client has been resolved or selected.
     */
    private final BehaviorProcessor<ClientInfo> clientInfoChanges = BehaviorProcessor.create();
    /**
     * Set by the first successful fetchClients and cleared only by clear.
     */
    private volatile boolean loaded;

    /**
     * Each load() call builds a new deferred fetch, so every subscription to its Completable asks
     * the server again and drops the resulting list.
     */
    private final ClientLoader clientLoader = () -> syncClientInfo().ignoreElement();

    /** Loads the clients from the server. */
    public interface ClientLoader {
        Completable load();
    }

    public static ClientInfoManager getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (ClientInfoManager.class) {
                if (instance == null) {
                    instance = new ClientInfoManager();
                }
            }
        }
        return instance;
    }

    public static ClientInfoManager getSession() {
        return getInstance();
    }

    // region The selected client

    /**
     * The client the order is made for: the selected one, else the first one; null before the
     * clients are loaded.
     */
    public ClientInfo getClientInfo() {
        // Example: a stored id of 7 with clients 3 and 5 loaded finds nothing, so client 3 (index
        // 0) is returned.
        int selectedId = AppPrefs.getIntOrDefault(SELECTED_CLIENT_KEY, -1);
        ClientInfo selected = getClientById(selectedId);
        if (selected != null) {
            return selected;
        }
        // Index 0 is the first client in the order the server sent, or in the order saveClientInfo
        // added clients; the list is not sorted.
        return clients.isEmpty() ? null : clients.get(0);
    }

    public ClientInfo getCurrentClient() {
        return getClientInfo();
    }

    public ClientInfo getCurrentClientInfo() {
        return getClientInfo();
    }

    public ClientInfo getSelectedClient() {
        return getClientInfo();
    }

    public ClientInfo getCurrent() {
        return getClientInfo();
    }

    public ClientInfo getLastClientInfo() {
        return getClientInfo();
    }

    public int getCurrentClientId() {
        ClientInfo client = getClientInfo();
        // 0 when no client resolves; updateProfile sends this value as client_id.
        return client != null ? client.getId() : 0;
    }

    public void setSelectedClient(ClientInfo client) {
        // Null is ignored; the id is written before the emission, so a listener that calls
        // getClientInfo sees this client as long as it is in the list.
        if (client != null) {
            AppPrefs.putInt(SELECTED_CLIENT_KEY, client.getId());
            clientInfoChanges.onNext(client);
        }
    }

    /** Makes the client of an old order the selected one, as it is now. */
    public void updateClientInfo(ClientInfo client) {
        if (client != null) {
            // Saving first puts the client in the list so the stored id resolves to it; listeners
            // may get two emissions, the old selection from saveClientInfo and then this client.
            saveClientInfo(client);
            setSelectedClient(client);
        }
    }

    // endregion

    // region The list

    public List<ClientInfo> getClients() {
        // A copy, so callers can sort or change it without touching the shared list.
        return new ArrayList<>(clients);
    }

    public List<ClientInfo> getClientInfoList() {
        return getClients();
    }

    public List<ClientInfo> getClientInfos() {
        return getClients();
    }

    public List<ClientInfo> getItems() {
        return getClients();
    }

    public List<ClientInfo> getClientTypes() {
        return getClients();
    }

    public List<ClientInfo> getSortedClientList() {
        List<ClientInfo> sorted = getClients();
        // Sorts only the copy; the stored order is unchanged.
        Collections.sort(sorted, getClientComparator());
        return sorted;
    }

    /** Individual clients first, then entities; by id within each. */
    public Comparator<ClientInfo> getClientComparator() {
        return (c1, c2) -> {
            // Orders by the declaration order of the client type enum, then by id ascending;
            // Integer.compare avoids the overflow a subtraction could cause.
            int byType = Integer.compare(c1.getClientType().ordinal(), c2.getClientType().ordinal());
            return byType != 0 ? byType : Integer.compare(c1.getId(), c2.getId());
        };
    }

    public ClientInfo getClientById(int clientId) {
        // Linear scan that returns the first client with that id.
        for (ClientInfo client : clients) {
            if (client.getId() == clientId) {
                return client;
            }
        }
        return null;
    }

    public ClientInfo getClientInfoById(int clientId) {
        return getClientById(clientId);
    }

    public boolean isClientCached(int clientId) {
        return getClientById(clientId) != null;
    }

    /** The client whose payment gate owner is the given one. */
    public ClientInfo getClientByOwner(String ownerId) {
        for (ClientInfo client : clients) {
            // A null owner id never matches; equals is called on ownerId, so a client without a
            // gate owner id is simply skipped.
            if (ownerId != null && ownerId.equals(client.getPaymentGateOwnerId())) {
                return client;
            }
        }
        return null;
    }

    /** The family account the user owns, else their own individual client. */
    public ClientInfo getOwnerClientInfo() {
        // Two passes: a family account the user owns wins wherever it sits in the list, and only
        // when there is none is the first individual client that is not a member's family account
        // taken.
        for (ClientInfo client : clients) {
            if (client.isFamilyAccountForSuperUser()) {
                return client;
            }
        }
        for (ClientInfo client : clients) {
            if (client.isIndividualClientType() && !client.isFamilyAccountForSimpleUser()) {
                return client;
            }
        }
        return null;
    }

    /** The family account the user belongs to or owns. */
    public ClientInfo getFamilyClient() {
        for (ClientInfo client : clients) {
            if (client.isFamilyAccountForSimpleUser() || client.isFamilyAccountForSuperUser()) {
                return client;
            }
        }
        return null;
    }

    /** The user's own individual client. */
    public ClientInfo getDefaultClient() {
        // With no individual client this falls back to the selected client, which is null when the
        // list is empty.
        for (ClientInfo client : clients) {
            if (client.isIndividualClientType()) {
                return client;
            }
        }
        return getClientInfo();
    }

    /** Replaces the stored client with the same id, or adds it. */
    public void saveClientInfo(ClientInfo client) {
        if (client == null) return;
        for (int i = 0; i < clients.size(); i++) {
            // Replacing in place keeps the client's position, so a client at index 0 stays the
            // fallback selection.
            if (clients.get(i).getId() == client.getId()) {
                clients.set(i, client);
                notifyLoaded();
                return;
            }
        }
        // A new id is appended; this does not set loaded.
        clients.add(client);
        notifyLoaded();
    }

    public boolean isMultiClient() {
        return clients.size() > 1;
    }

    public boolean isClientInfoLoaded() {
        return loaded;
    }

    public boolean isAuthorized() {
        return AuthManager.getInstance().hasToken();
    }

    public String getLoginToken() {
        return AuthManager.getInstance().getAccessToken();
    }

    public String getEmail() {
        ClientInfo client = getClientInfo();
        return client != null ? client.getEmail() : null;
    }

    public boolean isBalanceAvailable() {
        ClientInfo client = getClientInfo();
        return client != null && client.isTaxophoneCanViewBalance();
    }

    public boolean isPaymentAvailable() {
        ClientInfo client = getClientInfo();
        // True when any one of cashless account, bonus or bank-card refill is enabled.
        return client != null && (client.isUseCashlessAccount() || client.useBonus()
                || client.isCanRefillBalanceByBankCard());
    }

    public boolean isPromoAvailable() {
        ClientInfo client = getClientInfo();
        return client != null && client.isCanUsePromoCodes();
    }

    /** Orders of other family members or employees can be filtered by who made them. */
    public boolean isExtendedFilterAvailable() {
        ClientInfo client = getClientInfo();
        return client != null && (client.isFamilyAccountForSuperUser() || client.hasEmployees());
    }

    /** The ways to pay the selected client has, its info (and balance) loaded afresh from the server. */
    public Single<List<ClientInfo.EPaymentType>> loadPaymentOptions() {
        return Single.fromCallable(() -> {
            // Runs the blocking fetch inside the callable, so a network or API failure errors the
            // Single, and the options are built from the freshly loaded selected client.
            fetchClients();
            List<ClientInfo.EPaymentType> options = new ArrayList<>();
            ClientInfo client = getClientInfo();
            // Cash is offered when there is no client at all; for a client it depends only on the
            // cash-denied flag.
            if (client == null || !client.isCashDenied()) options.add(ClientInfo.EPaymentType.CASH);
            if (client != null && client.isUseCashlessAccount()) options.add(ClientInfo.EPaymentType.CASHLESS);
            if (client != null && client.useBonus()) options.add(ClientInfo.EPaymentType.BONUS);
            // Bank card is offered to every client except a family member whose account forbids
            // cards. Example: a member with cash denied, no cashless, no bonus and no card
            // permission gets an empty list.
            if (client != null && (!client.isFamilyAccountForSimpleUser() || client.isFamilyAccountUseBankCard())) {
                options.add(ClientInfo.EPaymentType.BANK_CARD);
            }
            return options;
        });
    }

    // endregion

    // region Favourite addresses

    /** The selected client's favourites as addresses. */
    public List<HistoryAddress> getFavouriteAddresses() {
        List<HistoryAddress> result = new ArrayList<>();
        ClientInfo client = getClientInfo();
        // A client with null favourites yields an empty list.
        if (client != null && client.getFavourites() != null) {
            for (ClientInfo.Favourite favourite : client.getFavourites()) {
                result.add(new HistoryAddress(favourite));
            }
        }
        return result;
    }

    /** Addresses as favourites to store with the client. */
    public List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> addresses) {
        List<ClientInfo.Favourite> result = new ArrayList<>();
        if (addresses == null) return result;
        for (HistoryAddress address : addresses) {
            if (address == null) continue;
            // A POI (isPoi equal to 1) puts its subtitle in the third argument and its title in
            // the fifth; any other address puts its title third and null fifth, and the fourth is
            // always null.
            boolean poi = address.getIsPoi() == 1;
            result.add(new ClientInfo.Favourite(address.getName(), address.getCleanCity(),
                    poi ? address.getSubtitle() : address.getTitle(), null, poi ? address.getTitle() : null,
                    address.getEntranceNumber(), address.getLatitude(), address.getLongitude()));
        }
        return result;
    }

    public List<ClientInfo.Favourite> convertAddresses(List<HistoryAddress> addresses) {
        return toFavourites(addresses);
    }

    // endregion

    // region Loading

    /** Asks the server for the clients and keeps them; fails with IOException or ApiErrorException. */
    public List<ClientInfo> fetchClients() throws IOException {
        // Synchronous request with the current token, so it must not run on the main thread.
        Response<JsonObject> response = ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getClientInfoRequest(),
                ApiClient.tokenParams(AuthManager.getInstance().getAccessToken()));
        // Fails before any parsing, so the stored list is kept when the request fails.
        JsonObject body = checkResponse(response);
        JsonArray array = body.getAsJsonObject("data").getAsJsonArray("clients");
        List<ClientInfo> loadedClients = new Gson().fromJson(array, new TypeToken<List<ClientInfo>>() {
        }.getType());
        List<ClientInfo> fresh = new CopyOnWriteArrayList<>();
        // Gson can return null for a JSON null, which leaves an empty list.
        if (loadedClients != null) {
            fresh.addAll(loadedClients);
        }
        // One assignment swaps the whole list, so readers see either the old or the new one; a
        // stored selection id missing from the new list falls back to its first client.
        clients = fresh;
        loaded = true;
        notifyLoaded();
        // Returns a copy of what was just stored.
        return getClients();
    }

    private static JsonObject checkResponse(Response<JsonObject> response) throws IOException {
        // A null response, a non-2xx status or an empty body become an IOException.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("client info request failed");
        }
        JsonObject body = response.body();
        // A missing code reads as -1 and is rejected like any non-zero code; only 0 is success.
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            // Codes that ApiErrorException.isApiError recognises raise that exception instead of a
            // plain IOException.
            if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();
            }
            throw new IOException("client info request failed with code " + code);
        }
        return body;
    }

    public Single<List<ClientInfo>> syncClientInfo() {
        // Deferred: nothing is sent until subscription, and each subscription fetches again.
        return Single.fromCallable(this::fetchClients);
    }

    /**
     * This and the other Single loaders below are plain aliases of syncClientInfo.
     */
    public Single<List<ClientInfo>> refreshClients() {
        return syncClientInfo();
    }

    public Single<List<ClientInfo>> loadClientsAsync() {
        return syncClientInfo();
    }

    public Single<List<ClientInfo>> loadClientInfos() {
        return syncClientInfo();
    }

    public Single<List<ClientInfo>> loadClientData() {
        return syncClientInfo();
    }

    public Single<List<ClientInfo>> loadClientInfo() {
        return syncClientInfo();
    }

    public Single<List<ClientInfo>> getCostResult() {
        return syncClientInfo();
    }

    public Observable<List<ClientInfo>> requestClientInfo() {
        // Emits the one loaded list and then completes.
        return syncClientInfo().toObservable();
    }

    public Single<List<ClientInfo>> loadClientAccounts() {
        return syncClientInfo();
    }

    public List<ClientInfo> getClientAccounts() {
        return getClients();
    }

    /** One page of the operations on the client's cashless or bonus account, newest first as the server gives them. */
    public Single<List<AccountHistoryItem>> loadAccountHistory(AccountHistoryItem.AccountKind kind, int clientId,
                                                               int limit, int offset) {
        return Single.fromCallable(() -> {
            Map<String, String> params = ApiClient.tokenParams(AuthManager.getInstance().getAccessToken());
            // Locale.US keeps the lowercasing independent of the device language, for example the
            // Turkish dotted and dotless i.
            params.put("account_kind", kind.name().toLowerCase(Locale.US));
            params.put("client_id", String.valueOf(clientId));
            params.put("limit", String.valueOf(limit));
            // Paging is left to the caller: with a limit of 20, an offset of 40 asks for the third
            // page.
            params.put("offset", String.valueOf(offset));
            JsonObject body = checkResponse(ApiClient.getInstance().get(
                    TaxophoneApiParamsKeeper.getAccountOperationsHistoryRequest(), params));
            JsonArray array = body.getAsJsonObject("data").getAsJsonArray("operations");
            List<AccountHistoryItem> items = new Gson().fromJson(array, new TypeToken<List<AccountHistoryItem>>() {
            }.getType());
            // An empty list stands for a null operations array.
            return items != null ? items : new ArrayList<>();
        });
    }

    public ClientLoader getClientLoader() {
        return clientLoader;
    }

    /** Reloads the clients in the background (balances change after an order). */
    public void refreshClient() {
        // Fire and forget on the io scheduler: the result and any error are dropped, and the
        // subscription is not kept for disposal.
        syncClientInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(list -> { }, error -> { });
    }

    public void onOrderFinished() {
        refreshClient();
    }

    /** Tells the listeners the selected client, once there is one. */
    public void notifyLoaded() {
        ClientInfo client = getClientInfo();
        // No emission while the list gives no client, so subscribers never receive null.
        if (client != null) {
            clientInfoChanges.onNext(client);
        }
    }

    public Flowable<ClientInfo> getClientInfoObservable() {
        return clientInfoChanges;
    }

    public Flowable<ClientInfo> observeClientInfo() {
        return clientInfoChanges;
    }

    public BehaviorProcessor<ClientInfo> getClientInfoChanges() {
        // Returns the processor itself, so callers can also push clients into it.
        return clientInfoChanges;
    }

    /** Forgets the clients (logout). */
    public void clear() {
        // Empties the list in place without an emission; the processor keeps replaying the last
        // client it had.
        clients.clear();
        loaded = false;
        AppPrefs.remove(SELECTED_CLIENT_KEY);
    }

    public void reset() {
        clear();
    }

    public void clearClientInfo() {
        clear();
    }

    public void clearCache() {
        clear();
    }

    // endregion

    // region Updating

    /**
     * Changes the selected client's profile; null arguments are left as they are. Then reloads the
     * clients.
     */
    public Single<Boolean> updateClientInfo(String name, String email, String birthday, Boolean useEmailInforming,
                                            String paymentGateOwnerId, List<?> favourites) {
        // The SMS and callback flags are passed as null, so they are left out of the request.
        return updateProfile(name, email, birthday, useEmailInforming, paymentGateOwnerId, null, null, favourites);
    }

    public Single<Boolean> updateProfile(String name, String email, String birthday, Boolean useEmailInforming,
                                         String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback) {
        return updateProfile(name, email, birthday, useEmailInforming, paymentGateOwnerId, disableSms, disableCallback, null);
    }

    private Single<Boolean> updateProfile(String name, String email, String birthday, Boolean useEmailInforming,
                                          String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback,
                                          List<?> favourites) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            // Always sent; it is 0 when no client is selected.
            body.addProperty("client_id", getCurrentClientId());
            // Boxed and nullable arguments are added only when non-null, so the request carries
            // just the fields being changed, and a null Boolean is told apart from false.
            if (name != null) body.addProperty("name", name);
            if (email != null) body.addProperty("email", email);
            if (birthday != null) body.addProperty("birthday", birthday);
            if (useEmailInforming != null) body.addProperty("use_email_informing", useEmailInforming);
            if (paymentGateOwnerId != null) body.addProperty("payment_gate_owner_id", paymentGateOwnerId);
            if (disableSms != null) body.addProperty("disable_sms", disableSms);
            if (disableCallback != null) body.addProperty("disable_callback", disableCallback);
            // Serialized by Gson as given, for example the output of toFavourites.
            if (favourites != null) body.add("favourites", new Gson().toJsonTree(favourites));
            checkResponse(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.updateClientInfoRequest(),
                    ApiClient.tokenParams(AuthManager.getInstance().getAccessToken()), body));
            // Reloads the list so it holds the change; if this reload fails, the Single errors
            // even though the update itself was accepted.
            fetchClients();
            return true;
        });
    }

    /** Sets which payment types the family account's members may use and which order events the owner is told of. */
    public Single<Boolean> changeFamilyAccount(ChangeFamilyAccountRequest request) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("client_id", request.getClientId());
            // Every flag is always sent, so the request sets the whole set of options at once.
            body.addProperty("family_account_use_cashless", request.isUseCashless());
            body.addProperty("family_account_use_bonus", request.isUseBonus());
            body.addProperty("family_account_use_bank_card", request.isUseBankCard());
            body.addProperty("notify_create_order", request.isNotifyCreateOrder());
            body.addProperty("notify_finish_order", request.isNotifyFinishOrder());
            checkResponse(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.setFamilyAccountOptionsRequest(),
                    ApiClient.tokenParams(AuthManager.getInstance().getAccessToken()), body));
            // Unlike updateProfile, this does not reload the clients afterwards.
            return true;
        });
    }

    /** Adds, edits or removes a member of the client's family account. */
    public Single<Boolean> changeEmployee(ChangeEmployeeRequest request) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("client_id", request.getClientId());
            body.addProperty("action", request.getAction());
            // The employee id is sent only when positive, so a request with id 0 carries none.
            if (request.getEmployeeId() > 0) body.addProperty("employee_id", request.getEmployeeId());
            if (request.getName() != null) body.addProperty("name", request.getName());
            if (request.getPhone() != null) body.addProperty("phone", request.getPhone());
            checkResponse(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.getChangeEmployeeRequest(),
                    ApiClient.tokenParams(AuthManager.getInstance().getAccessToken()), body));
            return true;
        });
    }

    // endregion
}
