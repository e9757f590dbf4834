/*
 * Shows the client accounts from ClientInfoManager as a horizontal RecyclerView, sorted with the
 * manager's comparator, and turns taps into either a client switch or a family-edit request. A tap
 * goes through onItemClicked. It applies the tapped client's saved card, then either notifies the
 * listener about a family entry or switches the selected client in ClientInfoManager. A switch
 * also resets crew-type caches, scrolls to the new selection and sends analytics. A subscription
 * started in the constructor refreshes the list on the main thread whenever the manager emits, and
 * lasts until dispose is called.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.CrewTypesCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import auth.AuthManager;

import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import clientinfo.ClientInfoManager;

import base.BaseView;

import app.logging.Logger2;

public class ClientTypeHorizontalListView extends BaseView {

    private ClientTypeAdapter adapter;
    private RecyclerView recyclerView;
    private Listener listener;
    /**
     * Created in the constructor; nothing in this class ends it except dispose.
     */
    private Disposable subscription;
    /**
     * Starts false, so clicks are dropped and touches consumed until setSelectable(true) is
     * called.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Copies the card id stored for the tapped client into the current payment options. Returns
     * without change when no client is selected, the list is null or the list is shorter than
     * position; an empty card id also leaves the options untouched.
     */
    private void applySelectedCard(int position, List<ClientInfo> clientInfos) {
        ClientInfo selectedClient = ClientInfoManager.getInstance().getSelectedClient();

        if (selectedClient == null
                || clientInfos == null
                || clientInfos.size() < position)
            return;

        ClientInfo outgoingClient = clientInfos.get(position);

        if (outgoingClient == null)
            return;

        String flagCardId = PaymentController.getInstance().getCardIdForClient(outgoingClient.getId());

        if (!TextUtils.isEmpty(flagCardId)) {
            PaymentOptions options = PaymentController.getInstance().getPaymentOptions();

            if (options != null) {
                options.setSelectedCardId(flagCardId);
            }
        }
    }

    /**
     * Switches the selected client to the entry at position in a new sorted copy of the list.
     * AuthManager is marked completed before any check, so even a tap on the already selected
     * client sets it. Nothing else happens when either client is null or the tapped one equals the
     * current one.
     */
    private void selectClient(int position) {
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        AuthManager.getInstance().setCompleted(true);

        ClientInfo selected = getClientInfoList().get(position);
        ClientInfo currentSelected = ClientInfoManager.getInstance().getSelectedClient();

        if (selected == null || currentSelected == null || currentSelected.equals(selected)) {
            return;
        }

        // Filtered crew-type lists are cleared so lists built for the previous client are not
        // kept.
        CrewTypesCache.getInstance().setCacheEnabled(true);

        clientInfoManager.setSelectedClient(selected);
        CrewTypesCache.getInstance().setCrewTypeSelected(true);

        CrewTypesCache.getInstance().clearFilteredLists();

        adapter.notifyDataSetChanged();

        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            JaldaToService.getInstance().clearWorkType();
        }

        // The scroll target is looked up in the manager's sorted list, not in the copy used to
        // resolve position.
        int selectedIndex = getPositionOfSelectedClientInfo();

        recyclerView.smoothScrollToPosition(selectedIndex);

        if (listener != null) {
            listener.onClientChanged();
        }

        sendUserChange();
    }

    private void notifyCleared() {
        if (listener != null) {
            listener.onFamilyEditRequested();
        }
    }

    /**
     * The adapter is built before the recycler so setupRecycler can attach it, and the
     * subscription starts last because refresh uses both.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        setupAdapter();
        setupRecycler();
        subscribeClientInfo();
    }

    private void setupRecycler() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(this::onRecyclerTouch);
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        adapter.setClients(getClientInfoList());
        adapter.setOnItemClickListener(this::onItemClicked);
    }

    /**
     * When a family client exists the guard is skipped and the entry's id decides. Without one, it
     * returns false if there is no selected client, the list is null or shorter than position, or
     * the selected client is not a family account for a super user. Example: no family client, a
     * selected super-user family account, three entries and position 1 pass the guard, so the id
     * check runs.
     */
    private boolean isFamilyEntry(int position, List<ClientInfo> clientInfos) {
        ClientInfo selectedClient = ClientInfoManager.getInstance().getSelectedClient();
        ClientInfo familyClient = ClientInfoManager.getInstance().getFamilyClient();

        if (familyClient == null && (selectedClient == null
                || clientInfos == null
                || clientInfos.size() < position
                || !selectedClient.isFamilyAccountForSuperUser())) {
            return false;
        }

        ClientInfo outgoingClient = clientInfos.get(position);

        if (outgoingClient == null)
            return false;

        // ids -100 and -200 mark the family entries of the list
        return outgoingClient.getId() == -100
                || outgoingClient.getId() == -200;
    }

    /**
     * Returning true while not selectable consumes the touch before RecyclerView's own handling,
     * so the list cannot be scrolled.
     */
    private boolean onRecyclerTouch(View v, MotionEvent event) {
        return !selectable;
    }

    /**
     * Order matters: the card for the tapped client is applied before the selection changes.
     * selectClient runs again at the end for a non-family entry; its equality check makes the
     * second call return early once the client is already selected.
     */
    private void onItemClicked(int position) {
        if (!selectable)
            return;

        applySelectedCard(position, getClientInfoList());

        if (isFamilyEntry(position, getClientInfoList())) {
            notifyCleared();
            sendFamilyOpen();
        } else {
            selectClient(position);
        }

        // A client that cannot use auction orders gets the auction flag turned off and the auction
        // cost reset to zero after the selection step.
        ClientInfo selectedClient = ClientInfoManager.getInstance().getSelectedClient();

        if (selectedClient != null && !selectedClient.canUseAuctionOrders()) {
            PaymentController.getInstance().setAuctionFlag(false);
            PaymentController.getInstance().setAuctionCost(0D);
        }

        if (!isFamilyEntry(position, getClientInfoList())) {
            selectClient(position);
        }
    }

    /**
     * The emitted value is ignored; every emission rebuilds the whole list from the manager.
     */
    private void onClientInfoChanged(ClientInfo clientInfo) {
        refresh();
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    private void sendUserChange() {
        Bundle data = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_user_change", data);
    }

    private void sendFamilyOpen() {
        Bundle data = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_family_open", data);
    }

    private void subscribeClientInfo() {
        // Updates are observed on the scheduler passed to observeOn (the view is touched in refresh), and
        // errors are only logged, so no update stops the app.
        subscription = ClientInfoManager
                .getInstance()
                .getClientInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        o -> onClientInfoChanged(o),
                        throwable -> logError(throwable));
    }

    /**
     * Each call builds a new list, so sorting never reorders the manager's own list.
     */
    private List<ClientInfo> getClientInfoList() {
        // create copy of client info list from manager
        List<ClientInfo> initialList = ClientInfoManager.getInstance().getClientInfos();
        List<ClientInfo> sortedList = new ArrayList<>(initialList);

        // sort
        Collections.sort(sortedList, ClientInfoManager.getInstance().getClientComparator());

        return sortedList;
    }

    /**
     * The superclass result does not intercept, so the touched item still receives the event.
     */
    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        // tells the listener when a touch on the list starts and ends
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStarted();
                    }
                } else if(action == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchEnded();
                    }
                }

                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Linear scan of the manager's sorted list using equals, skipping null entries; falls back to
     * 0 when the list or selection is null or the client is absent. Example: list [A, B, C] with B
     * selected gives 1, with D selected gives 0.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> clientInfos = ClientInfoManager.getInstance().getSortedClientList();

        if (clientInfos == null)
            return 0;

        ClientInfo selectedClientInfo = ClientInfoManager.getInstance().getSelectedClient();

        if (selectedClientInfo == null)
            return 0;

        for (int i = 0, size = clientInfos.size(); i < size; ++i) {
            ClientInfo currentInfo = clientInfos.get(i);

            if (currentInfo == null) {
                continue;
            }

            if (currentInfo.equals(selectedClientInfo)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void refresh() {
        adapter.setClients(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
    }

    /**
     * Repeated calls do nothing because the field is nulled after disposing.
     */
    public void dispose() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Dims the list to 55% opacity when not selectable; the flag also gates onItemClicked and
     * onRecyclerTouch.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        setAlpha(selectable
                ? 1.0F
                : 0.55F);
    }

    /**
     * Touch start and end come from the item touch listener, onClientChanged follows a completed
     * switch and onFamilyEditRequested follows a tap on a family entry.
     */
    public interface Listener {
        void onTouchEnded();
        void onFamilyEditRequested();
        void onTouchStarted();
        void onClientChanged();
    }
}
