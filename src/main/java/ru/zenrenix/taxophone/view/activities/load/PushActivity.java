/*
 * Turns a tapped push notification into navigation. readPushExtras copies the intent's extras map
 * and its "type" into the shared PushProvider. loadPushOrder then waits on the initial loader's
 * cache-ready subject and chains a permission check, a client load, a cards load and an
 * order-state fetch, after which routePushAction picks a screen from the push type. readPushExtras
 * must run before loadPushOrder, because every routing check reads PushProvider; onNewIntent
 * repeats both calls for a new push. The routing branches also read or change the OrderProvider,
 * VtmSelector, PaymentController and JaldaToService singletons.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import clientinfo.ClientInfoManager;

import company.TaxiCompanyProvider;

import app.tracking.CrewTypesCache;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;


import listeners.PushListener;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.orders2.PaymentController;


import push.PushProvider;

import startup.InitialDataLoader;

import app.transport.special.JaldaToService;

import app.format.NumberUtils;
import app.format.PhoneUtils;

import tellato.VtmSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BasePushActivity;

public class PushActivity extends BasePushActivity implements PushListener {

    /**
     * Holds the state fetched for the pushed order, or an empty response when the push has no
     * order id. It is set to null when the load fails with a null message or "104".
     * applyPushOrderId copies it into CreatedOrders only when its order id equals the pushed one.
     */
    private OrderForStateResponse orderForState;

    /**
     * Выбирает город в группе, соответствующей push-уведомлению.
     */
    private void selectCityByVtmKey(String vtmKey) {
        // Does nothing for a null or empty key, and only the first group whose key matches is
        // examined. The selection changes only when the current city is not among that group's
        // cities. With current city X and cities [A, B], A is flagged, selected, locked and
        // selected in all groups; with cities [X, A] nothing changes.
        if (vtmKey != null && !vtmKey.isEmpty()) {
            final CityInfo currentCity = VtmSelector.getInstance().getSelectedCityInGroup();

            for (VtmInfo vtmInfo : VtmSelector.getInstance().getUniqueVtms()) {
                if (vtmInfo != null && vtmInfo.getKey().equals(vtmKey)) {
                    final List<CityInfo> cities = vtmInfo.getCities();

                    if (cities != null && !cities.isEmpty() && !cities.contains(currentCity)) {
                        final CityInfo firstCity = cities.get(0);

                        if (firstCity != null) {
                            VtmSelector.getInstance().syncCityFlags(firstCity);
                            VtmSelector.getInstance().setSelectedCity(firstCity);
                            VtmSelector.getInstance().setCityLocked(true);
                            VtmSelector.getInstance().selectCityInAllVtms(firstCity);
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Загружает пакет заказов, указанный в push-уведомлении
     */
    private void loadOrderFromPrefs() {
        // The bundle id arrives as text. A null, empty or non-numeric value opens no screen from
        // here, and a parse failure is only logged.
        final String extraOrder = PushProvider.getInstance().getBundleId();

        if (extraOrder != null && !extraOrder.isEmpty()) {
            try {
                final long orderId = Long.parseLong(extraOrder);
                final JaldaToService service = JaldaToService.getInstance();
                // The orders list is loaded first, then the bundle is loaded on the same
                // scheduler; the result is handled on the main thread.
                final Disposable disposable = service.loadOrdersListAsync()
                        .ignoreElement()
                        .subscribeOn(Schedulers.io())
                        .andThen(service.loadOrderBundleAsync(orderId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bundles -> handleOrderLoaded(orderId, (List) bundles),
                                throwable -> logError(throwable));
                // A failure in either load is only logged through logError, and no screen opens.
                disposables.add(disposable);
            } catch (NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }
        }
    }

    /**
     * Обрабатывает загруженные пакеты заказов
     */
    private void handleOrderBundles(List<JaldaToOrder> transportOrders, long bundleId) {
        // Picks the screen from the number of bundles the service holds after the load. Exactly
        // one bundle opens BundlesStatusActivity, but only when its id equals bundleId; before
        // that, the id, the bundle and the first of transportOrders are stored, so that list must
        // then hold at least one element. A single bundle with another id opens nothing. More than
        // one bundle opens CurrentOrdersActivity, and a null or empty map opens MainActivity.
        final Map<OrderBundle, List<JaldaToOrder>> bundlesWithOrders =
                JaldaToService.getInstance().getBundlesMap();

        if (bundlesWithOrders != null && bundlesWithOrders.size() == 1) {
            final JaldaToService service = JaldaToService.getInstance();
            final Set<OrderBundle> bundleSet = service.getBundlesMap().keySet();

            if (!bundleSet.isEmpty()) {
                for (OrderBundle currentBundle : bundleSet) {
                    if (currentBundle != null && currentBundle.getId() == bundleId) {
                        service.setOrderBundleId(bundleId);
                        service.setOrderBundle(currentBundle);
                        service.setTransportOrder(transportOrders.get(0));

                        BundlesStatusActivity.launch(this);
                        break;
                    }
                }
            }
        } else if (bundlesWithOrders != null && bundlesWithOrders.size() > 1)
            CurrentOrdersActivity.launch(this, getListType());
        else
            MainActivity.startMainActivity(this);
    }

    /**
     * Нужно ли отображать историю по безналичному счёту
     */
    private boolean isCashlessHistoryEnabled() {
        final ClientInfo clientInfo = findCurrentClient();
        // Both history checks are false when the push has no usable client_id or no loaded client
        // matches it.
        return clientInfo != null && clientInfo.isUseCashlessAccountHistory();
    }

    /**
     * Нужно ли отображать историю по бонусному счёту
     */
    private boolean isBonusHistoryEnabled() {
        final ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isUseBonusAccountHistory();
    }

    /**
     * Вернуть тип истории, открываемой из push-уведомления
     */
    private int getBalanceDetailType() {
        // Yields 1 for cashless history, 2 for bonus history and 0 otherwise; cashless is tested
        // first, so a push reporting both types yields 1.
        int type = 0;
        final PushProvider pushProvider = PushProvider.getInstance();

        if (pushProvider.isCashlessHistoryType())
            type = 1;
        else if (pushProvider.isBonusHistoryType())
            type = 2;

        return type;
    }

    /**
     * Вернуть текущего клиента, заданного в push-уведомлении
     *
     * @return текущий клиент
     */
    private ClientInfo findCurrentClient() {
        // Finds the client named by the push's "client_id" among ClientInfoManager's clients. It
        // returns null when the extras are missing, the client list is empty, the id is missing or
        // empty, NumberUtils.toInt gives zero or less, or no client matches. For "17" it returns
        // the first client whose getId() is 17.
        final Map<String, String> extras = PushProvider.getInstance().getExtras();
        ClientInfo result = null;

        if (extras != null && !extras.isEmpty()) {
            final List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();
            if (clientInfoList != null && !clientInfoList.isEmpty()) {
                final String clientId = extras.get("client_id");

                if (clientId != null && !clientId.isEmpty()) {
                    final int id = NumberUtils.toInt(clientId);

                    if (id <= 0)
                        return null;

                    for (ClientInfo info : clientInfoList) {
                        if (info != null && info.getId() == id) {
                            result = info;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    private int getActionFlag() {
        // Yields 1 when "is_action" equals "true" in any letter case and -1 otherwise, including
        // when extras are absent.
        int flag = -1;
        final Map<String, String> extra = PushProvider.getInstance().getExtras();

        if (extra != null && !extra.isEmpty()) {
            final String isActionStr = extra.get("is_action");

            if ("true".equalsIgnoreCase(isActionStr))
                flag = 1;
        }

        return flag;
    }

    /**
     * The cache-ready value is not used; each emission only triggers checkPermissions.
     */
    private ObservableSource fetchStateAfterFlag(Boolean isSmall) {
        return checkPermissions();
    }

    /**
     * The permission result is not read; clients load on the io scheduler either way.
     */
    private static ObservableSource loadClientData(Permission permissionResult) {
        final ClientInfoManager manager = ClientInfoManager.getInstance();
        return manager.loadClientsAsync().toObservable().subscribeOn(Schedulers.io());
    }

    /**
     * The client list is ignored. This step yields the card list for family-cards pushes and an
     * empty list otherwise, so the chain goes on to the order-state step in both cases.
     */
    private ObservableSource loadRequirements(List clients) {
        return loadActiveOrders().toObservable().subscribeOn(Schedulers.io());
    }

    private ObservableSource loadOrderForState(List requirements) {
        return loadOrderState().subscribeOn(Schedulers.io());
    }

    /**
     * The field is set before routing because applyPushOrderId, reached through routePushAction,
     * reads it.
     */
    private void onOrderStateLoaded(OrderForStateResponse newOrderForState) {
        this.orderForState = newOrderForState;
        routePushAction();
    }

    /**
     * An error with a non-null message other than "104" shows the network error dialog and stops
     * routing. A null message or exactly "104" clears the stored state and routes the push anyway.
     */
    private void onLoadError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        if (throwable.getMessage() != null && !throwable.getMessage().equals("104"))
            super.showNetworkErrorDialog(this);
        else {
            orderForState = null;
            routePushAction();
        }
    }

    /**
     * Selects the push's city and then its group, resets the session, restarts InitialActivity
     * with the same extras and finishes this activity.
     */
    private void applyPushAndRestart(PushProvider provider) {
        selectCityByVtmKey(provider.getVtmKey());
        VtmSelector.getInstance().selectVtmByKey(provider.getVtmKey());

        InitialDataLoader.getInstance().resetSession();
        InitialActivity.startWithPushData(this, provider.getExtras());

        finish();
    }

    private void openMainFromOrders() {
        MainActivity.startMainActivity(this);
    }

    private void handleOrderLoaded(long orderId, List<JaldaToOrder> transportOrders) {
        handleOrderBundles(transportOrders, orderId);
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * For family-cards pushes the cards come from PaymentController; every other push gets a
     * single empty list.
     */
    private Flowable loadActiveOrders() {

        if (PushProvider.getInstance().isFamilyCardsType())
            return PaymentController.getInstance().loadCardsAsync(true);

        return Flowable.just(new ArrayList<>());
    }

    /**
     * With an order id, fetches that order's state from OrderProvider. Without one, it emits an
     * empty response so that onOrderStateLoaded still runs. A non-numeric id makes Long.parseLong
     * throw inside the flatMap mapper, and RxJava delivers that error to onLoadError.
     */
    private Observable loadOrderState() {
        final String orderId = PushProvider.getInstance().getOrderId();

        Observable statesObservable;

        if (orderId != null && !orderId.isEmpty())
            statesObservable = OrderProvider.getInstance().fetchOrderState(Long.parseLong(orderId)).toObservable();
        else
            statesObservable = Observable.just(new OrderForStateResponse());

        return statesObservable;
    }

    /**
     * Opens no screen when the id is empty, unparsable (logged and left at 0) or not positive.
     */
    private void applyPushOrderId() {
        final String orderId = PushProvider.getInstance().getOrderId();

        if (!TextUtils.isEmpty(orderId)) {
            long newOrderId = 0;

            try {
                newOrderId = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }

            if (newOrderId > 0) {
                if (OrderProvider.getInstance().getOrderId() != newOrderId) {
                    // The pushed order takes the state loaded for it: this device may never have
                    // listed it.
                    if (orderForState != null && orderForState.getOrderId() == newOrderId)
                        CreatedOrders.getInstance().set(new CreatedOrder(orderForState));
                    // Switching to a different order drops the chat, payment options and crew
                    // types of the previous one, disables destinations and flags the order for
                    // refresh. When the pushed id is already active, all of this is skipped and
                    // only the screen choice below runs.
                    OrderProvider.getInstance().setActiveOrder(newOrderId);
                    OrderProvider.getInstance().resetChatManager();
                    PaymentController.getInstance().resetOptions();
                    CrewTypesCache.getInstance().setCrewTypeSelected(true);
                    JaldaToService.getInstance().setDestinationsEnabled(false);
                    CrewTypesCache.getInstance().resetCrewTypes();
                    OrderProvider.getInstance().setNeedRefresh(true);
                }

                // Crew-assigned is tested before select-crew; any other order push opens
                // MainActivity.
                if (PushProvider.getInstance().isCrewAssignedType())
                    SelectCrewActivity.startWithoutAnimation(this);
                else if (PushProvider.getInstance().isSelectCrewType())
                    SelectCrewActivity.start(this, null);
                else
                    MainActivity.startMainActivity(this);
            }
        }
    }

    /**
     * The checks read the order that was active before the push is applied. An order in progress
     * has its pending flag cleared, then goes through applyPushOrderId. An ended order clears
     * bonus params, opens FinishOrderActivity and returns without applying the pushed id.
     */
    private void openOrderFlow() {
        if (OrderProvider.getInstance().isActiveOrderInProgress()) {
            OrderProvider.getInstance().setPendingOrderFlag(false);
        } else if (OrderProvider.getInstance().isActiveOrderEnded()) {
            PaymentController.getInstance().clearBonusParams();
            FinishOrderActivity.start(this);
            return;
        }

        applyPushOrderId();
    }

    public void routePushAction() {
        final PushProvider pushProvider = PushProvider.getInstance();

        // Checks run in order and the first match wins. Order-type pushes for selecting a crew are
        // handled by their own branch, which may switch the group first.
        if (pushProvider.isJaldaToType())
            loadOrderFromPrefs();
        else if (pushProvider.isOrderType() && !pushProvider.isSelectCrewType())
            openOrderFlow();
        else if (pushProvider.isOrderType() && pushProvider.isSelectCrewType()) {
            // A push for another group does nothing without extras. With extras, it sets the
            // restart flag and runs applyPushAndRestart through runSafely.
            if (PushProvider.getInstance().isOtherVtmType()) {
                if (pushProvider.getExtras() != null) {
                    pushProvider.setRestartPending(true);
                    runSafely(() -> applyPushAndRestart(pushProvider));
                }
            } else
                openOrderFlow();
        } else if (pushProvider.isAuthType()) {
            AuthActivity.start(this);
        } else if (pushProvider.isSharingType()) {
            SharingActivity.start(this, SharingActivity.StartMode.PUSH, null);
        } else if (pushProvider.isNewsType()) {
            // This activity finishes after opening news, unlike after the auth, sharing, balance
            // and history launches.
            NewsActivity.start(this, true, -1, getActionFlag(), false);
            finish();
        } else if (pushProvider.isCashlessHistoryType() && isCashlessHistoryEnabled()
                || pushProvider.isBonusHistoryType() && isBonusHistoryEnabled()) {
            BalanceDetailActivity.start(this, getBalanceDetailType());
        } else if (pushProvider.isOrdersHistoryType())
            OrdersHistoryActivity.launch(this, false, this::openMainFromOrders);
        else
            routeToNextScreen();
    }

    @Override
    public void callPhoneNumber() {
        // Dials the company number for the group selected in VtmSelector; a null or empty number
        // does nothing.
        final VtmInfo currentVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        final String phoneNumber = TaxiCompanyProvider.getInstance().getPhoneNumber(currentVtm);

        if (!TextUtils.isEmpty(phoneNumber))
            PhoneUtils.call(this, phoneNumber);
    }

    @Override
    public void refreshContent() {
        super.refreshScreen();
    }

    @Override
    public void loadPushOrder() {
        final InitialDataLoader loader = InitialDataLoader.getInstance();

        // Each emission of the cache-ready subject runs the whole chain once. Every step ignores
        // the value before it except the last, whose state reaches onOrderStateLoaded on the main
        // thread; an error at any step goes to onLoadError instead.
        final Disposable disposable = loader.getCacheReadySubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(isSmall -> fetchStateAfterFlag((Boolean) isSmall))
                .flatMap(permissionResult -> loadClientData((Permission) permissionResult))
                .flatMap(clients -> loadRequirements((List) clients))
                .flatMap(requirements -> loadOrderForState((List) requirements))
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> onOrderStateLoaded((OrderForStateResponse) state),
                        throwable -> onLoadError((Throwable) throwable));
        disposables.add(disposable);
    }

    @Override
    public void readPushExtras() {
        // The map and its "type" are passed to PushProvider even when the map is null. When group
        // info is missing, control passes to InitialActivity and this activity finishes.
        HashMap map = (HashMap) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");

        String type = null;

        if (map != null)
            type = (String) map.get("type");

        PushProvider.getInstance().setExtras(map);
        PushProvider.getInstance().setType(type);

        if (VtmSelector.getInstance().isGroupInfoMissing()) {
            InitialActivity.startFrom(this);
            finish();
        }
    }

    @Override
    public void reloadPush() {
        loadPushOrder();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come before readPushExtras, which reads getIntent(); without it, the
        // earlier push's extras would be read again.
        super.onNewIntent(intent);
        setIntent(intent);
        readPushExtras();
        loadPushOrder();
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    public void routeToNextScreen() {
        // In single-order mode, an order id accepted by hasActiveOrder goes through openOrderFlow.
        // Otherwise only new-order pushes proceed: SelectCrewActivity opens when addresses exist
        // and the order has not ended, and MainActivity opens in other cases. Any other push
        // returns without opening a screen. Outside single-order mode, a stored orders list opens
        // CurrentOrdersActivity; without one, the current order is cleared and MainActivity opens.
        if (OrderProvider.getInstance().isSingleOrder()) {
            final String orderId = PushProvider.getInstance().getOrderId();

            if (hasActiveOrder(orderId))
                openOrderFlow();
            else {
                if (!PushProvider.getInstance().isNewOrderType())
                    return;

                if (OrderProvider.getInstance().hasAddresses() && !OrderProvider.getInstance().isActiveOrderEnded())
                    SelectCrewActivity.start(this, null);
                else
                    MainActivity.startMainActivity(this);
            }
        } else {
            if (OrderProvider.getInstance().hasOrdersList())
                CurrentOrdersActivity.launch(this, getListType());
            else {
                clearCurrentOrder();
                MainActivity.startMainActivity(this);
            }
        }
    }
}
