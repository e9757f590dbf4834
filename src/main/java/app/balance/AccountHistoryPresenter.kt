/*
 * Loads the account operation history for whichever account page is selected and pushes it to a
 * BalanceDetailView, in pages of 30, filtered by a chip (all, receipts, expenses). showData must
 * set the view before showLoading. showLoading reads any account id delivered through the push
 * provider and then loads accounts followed by the first page. The success callback builds the
 * account pager, chips and recycler, and each listener it installs feeds later requests back in.
 * Page changes and chip picks reset loadOffset, hasMoreItems and accountHistory and reload the
 * first page, while scrolling to the bottom advances the offset by 30.
 */
package app.balance

import analytics.AnalyticsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.balance.BalanceDetailPresenter.PaymentType
import app.history.adapter.AccountHistoryComparator
import app.logging.Logger2
import auth.AuthManager
import clientinfo.ClientInfoManager
import push.PushProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import java.util.ArrayList
import java.util.Collections
import javax.inject.Inject
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountHistoryPresenter(private val context: Context) : BalanceDetailPresenter {

    /**
     * Offset sent to loadAccountHistory, moved in steps of 30. For example, two successful scroll
     * loads take it 0 → 30 → 60. A failed scroll load rolls it back by 30.
     */
    private var loadOffset = 0
    /**
     * hideLoading disposes this container. In RxJava, a disposed CompositeDisposable disposes
     * anything added afterwards at once, so loads started after hideLoading never reach their
     * callbacks.
     */
    private val disposables = CompositeDisposable()
    /**
     * Items gathered across all loaded pages for the current account and chip. Duplicates are
     * skipped using equals.
     */
    private val accountHistory = ArrayList<AccountHistoryItem>()

    /**
     * Set through showData or setView. Any load before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: BalanceDetailView

    @Inject
    lateinit var authProvider: AuthManager
    @Inject
    lateinit var clientProvider: ClientInfoManager
    @Inject
    lateinit var pushProvider: PushProvider
    @Inject
    lateinit var loggingProvider: Logger2
    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    /**
     * Becomes false once a page comes back null or empty. The scroll listener then stops
     * requesting pages until a page change or chip pick sets it back to true.
     */
    private var hasMoreItems = true
    /**
     * Only loadHistoryPage sets this, so the initial load in loadInitialData does not block scroll
     * paging.
     */
    private var isPageLoading = false

    /**
     * USUAL is the default. Any other value makes consumePushClientId take the account id from the
     * push provider.
     */
    private var launchType = PaymentType.USUAL
    /**
     * -1 means no pushed account. Any other value overrides the pager index in selectedAccountKind
     * and currentClientId.
     */
    private var selectedClientId = -1
    /**
     * Index into the list returned by mapToAccountModels, which is also the pager page order.
     */
    private var selectedAccountIndex = 0

    init {
        initInjection()
    }

    override fun getPaymentType(): PaymentType {
        return launchType
    }

    override fun setPaymentType(type: PaymentType) {
        this.launchType = type
    }

    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    override fun refresh() {

    }

    /**
     * The cast throws ClassCastException for anything that is not a BalanceDetailView.
     */
    override fun showData(view: Any) {
        val vw = view as BalanceDetailView
        setView(vw)
    }

    fun setView(view: BalanceDetailView) {
        this.view = view
    }

    /**
     * The push id must be read first, because selectedAccountKind and currentClientId use
     * selectedClientId while the request is being built.
     */
    override fun showLoading() {
        consumePushClientId()
        loadInitialData()
    }

    override fun hideLoading() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Without a token nothing is requested and the progress state stays untouched. Unlike
     * loadHistoryPage, earlier subscriptions are not cleared here.
     */
    private fun loadInitialData() {
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setLoading(true)
            // Accounts are refreshed first, then the first history page (30 items) is requested
            val single = clientProvider.loadClientAccounts()
                .flatMap {
                    // selectedAccountKind and currentClientId are read inside this lambda on the
                    // io scheduler, only after loadClientAccounts has emitted, not when the chain
                    // is built.
                    clientProvider.loadAccountHistory(
                        selectedAccountKind,
                        currentClientId,
                        30,
                        loadOffset
                    )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            // Success and failure callbacks run on the thread given to observeOn(), after which they touch
            // the view.
            disposables.add(single.subscribe(this::showInitialLoadSuccess, this::showInitialLoadFailure))
        }
    }

    /**
     * If no accounts are available, the progress is hidden and nothing else is set up: no pager,
     * chips or recycler.
     */
    private fun showInitialLoadSuccess(items: List<AccountHistoryItem>?) {
        view.setCommonLoadProgress(false)
        view.setLoading(false)
        val accounts = clientProvider.getClientAccounts()
        // A null or empty first page marks the history as finished, so scrolling will not ask for
        // more.
        hasMoreItems = !items.isNullOrEmpty()
        if (!accounts.isNullOrEmpty()) {
            // findSelectedPosition gives -1 unless a pushed account id matches a model of the
            // right type.
            view.setupPager(mapToAccountModels(accounts), findSelectedPosition(), createPageChangeListener())
            // The chips are rebuilt with the selection the view already holds, so the current
            // filter survives the reload.
            view.showChips(buildFilterChips(view.getSelectedChip()), createChipListener())
            val itemsCopy: ArrayList<AccountHistoryItem>
            if (!items.isNullOrEmpty()) {
                // Only the filtered first page goes to the recycler, sorted with
                // AccountHistoryComparator. The same items are also stored in accountHistory so
                // later pages append to them.
                itemsCopy = filterByChip(items)
                Collections.sort(itemsCopy, AccountHistoryComparator())
                addNewItems(itemsCopy)
                view.setChipsVisible(false)
            } else {
                view.setChipsVisible(true)
                itemsCopy = ArrayList()
            }
            view.setupRecycler(itemsCopy, createScrollListener())
        }
    }

    /**
     * On failure the pager and chips are still built from whatever accounts the provider already
     * holds, so the user can switch accounts and retry.
     */
    private fun showInitialLoadFailure(error: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoading(false)
        loggingProvider.logException(error)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        view.setChipsVisible(true)
        view.showItems(ArrayList(), true)
        val accounts = clientProvider.getClientAccounts()
        if (accounts != null && accounts.isNotEmpty()) {
            view.setupPager(mapToAccountModels(accounts), findSelectedPosition(), createPageChangeListener())
            view.showChips(buildFilterChips(view.getSelectedChip()), createChipListener())
        }
    }

    /**
     * Any page load, initial or not, always uses the current account kind, client id and
     * loadOffset.
     */
    private fun loadHistoryPage(isInitialPage: Boolean) {
        if (isInitialPage) {
            // clear() cancels in-flight requests for the previous account or chip but keeps the
            // container usable, unlike the dispose() in hideLoading.
            disposables.clear()
        }
        if (authProvider.hasToken()) {
            isPageLoading = true
            view.setCommonLoadProgress(true)
            view.setLoading(true)
            val single = clientProvider.loadAccountHistory(
                selectedAccountKind,
                currentClientId,
                30,
                loadOffset
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            disposables.add(single.subscribe({ showOperationsLoadSuccess(it, isInitialPage) }, {
                if (!isInitialPage) {
                    // Undoes the +30 applied by the scroll listener, so the next scroll asks for
                    // the same offset again. For example, a failure at 60 resets it to 30, and the
                    // next scroll requests 60 again.
                    loadOffset -= 30
                }
                showOperationsLoadFailure(it)
            }))
        }
    }

    /**
     * The whole accumulated list is passed to showItems, not just the new page. An empty page that
     * is not the first only ends paging and leaves the list on screen.
     */
    private fun showOperationsLoadSuccess(items: List<AccountHistoryItem>?, isInitialPage: Boolean) {
        isPageLoading = false
        view.setCommonLoadProgress(false)
        view.setLoading(false)
        hasMoreItems = !items.isNullOrEmpty()
        val finalItems: ArrayList<AccountHistoryItem>
        if (!items.isNullOrEmpty()) {
            addNewItems(filterByChip(items))
            // Sorting the full accountHistory keeps merged pages in comparator order even when a
            // later page holds earlier entries.
            Collections.sort(accountHistory, AccountHistoryComparator())
            view.setChipsVisible(false)
            finalItems = accountHistory
        } else if (isInitialPage) {
            view.setChipsVisible(true)
            finalItems = ArrayList()
        } else {
            return
        }
        view.showItems(finalItems, isInitialPage)
    }

    /**
     * The view gets an empty list flagged as initial, while accountHistory keeps its items until
     * the next reset.
     */
    private fun showOperationsLoadFailure(error: Throwable) {
        isPageLoading = false
        view.setCommonLoadProgress(false)
        view.setLoading(false)
        loggingProvider.logException(error)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        view.setChipsVisible(true)
        view.showItems(ArrayList(), true)
    }

    /**
     * contains relies on AccountHistoryItem.equals. Each check scans the whole accumulated list.
     */
    private fun addNewItems(items: List<AccountHistoryItem>?) {
        if (items.isNullOrEmpty()) return
        for (item in items) {
            if (!accountHistory.contains(item)) {
                accountHistory.add(item)
            }
        }
    }

    /**
     * Chip 1 keeps RECEIPT operations, chip 2 keeps EXPENSE operations, and any other value keeps
     * everything. Every branch also drops repeats within the page. The chip is read from the view
     * when the response arrives, not when the request was made.
     */
    private fun filterByChip(items: List<AccountHistoryItem>?): ArrayList<AccountHistoryItem> {
        val filtered = ArrayList<AccountHistoryItem>()
        when (view.getSelectedChip()) {
            1 -> items?.forEach {
                if (it.operationType == AccountHistoryItem.OperationType.RECEIPT && !filtered.contains(it)) {
                    filtered.add(it)
                }
            }
            2 -> items?.forEach {
                if (it.operationType == AccountHistoryItem.OperationType.EXPENSE && !filtered.contains(it)) {
                    filtered.add(it)
                }
            }
            else -> items?.forEach {
                if (!filtered.contains(it)) {
                    filtered.add(it)
                }
            }
        }
        return filtered
    }

    private fun createPageChangeListener() =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Clearing selectedClientId makes the account kind and client id follow the swiped
            // page from now on, instead of the pushed account.
            override fun onPageSelected(position: Int) {
                selectedClientId = -1
                selectedAccountIndex = position
                val accounts = mapToAccountModels(clientProvider.getClientAccounts())
                // A position outside the current model list only updates the index and loads
                // nothing.
                if (accounts != null && position < accounts.size && position >= 0) {
                    hasMoreItems = true
                    loadOffset = 0
                    accountHistory.clear()
                    loadHistoryPage(true)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }

    /**
     * A CASHLESS launch matches a pushed id against BUSINESS, PERSONAL or FAMILY pages, and a
     * BONUS launch matches only BONUS pages. The type check matters because one account can appear
     * twice, once as a cashless page and once as a bonus page. The first match wins. Otherwise the
     * result is -1.
     */
    private fun findSelectedPosition(): Int {
        if (launchType == PaymentType.CASHLESS && selectedClientId != -1) {
            mapToAccountModels(clientProvider.getClientAccounts())?.forEachIndexed { index, model ->
                if (model.id == selectedClientId &&
                    (model.type == AccountModel.Type.BUSINESS ||
                            model.type == AccountModel.Type.PERSONAL ||
                            model.type == AccountModel.Type.FAMILY)
                ) {
                    return index
                }
            }
        } else if (launchType == PaymentType.BONUS && selectedClientId != -1) {
            mapToAccountModels(clientProvider.getClientAccounts())?.forEachIndexed { index, model ->
                if (model.id == selectedClientId && model.type == AccountModel.Type.BONUS) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Pages are ordered business, then bonus, then personal, then family, and selectedAccountIndex
     * depends on this order. The result is null for null or empty input, but can be an empty list
     * when no account passes any filter.
     */
    private fun mapToAccountModels(accounts: List<ClientInfo>?): ArrayList<AccountModel>? {
        if (accounts.isNullOrEmpty()) return null
        val models = ArrayList<AccountModel>()

        filterCashlessAccounts(accounts).forEach {
            models.add(
                AccountModel(it.getId(), AccountModel.Type.BUSINESS, it.name,
                    it.cashlessValue, it.isTaxophoneCanViewBalance)
            )
        }
        filterBonusAccounts(accounts).forEach {
            models.add(
                AccountModel(it.getId(), AccountModel.Type.BONUS, it.name,
                    it.bonusValue, it.isTaxophoneCanViewBalance)
            )
        }
        filterPersonalAccounts(accounts).forEach {
            models.add(
                AccountModel(it.getId(), AccountModel.Type.PERSONAL, it.name,
                    it.cashlessValue, it.isTaxophoneCanViewBalance)
            )
        }
        filterFamilyAccounts(accounts).forEach {
            models.add(
                AccountModel(it.getId(), AccountModel.Type.FAMILY, it.name,
                    it.cashlessValue, it.isTaxophoneCanViewBalance)
            )
        }
        return models
    }

    /**
     * Entity accounts with cashless history become BUSINESS pages, unless flagged as family
     * accounts for a simple user.
     */
    private fun filterCashlessAccounts(accounts: List<ClientInfo>): ArrayList<ClientInfo> {
        val filtered = ArrayList<ClientInfo>()
        for (account in accounts) {
            if (account.isEntityClientType && account.isUseCashlessAccountHistory
                && !account.isFamilyAccountForSimpleUser
            ) {
                filtered.add(account)
            }
        }
        return filtered
    }

    /**
     * Bonus pages use bonusValue as the shown amount. All other page types use cashlessValue.
     */
    private fun filterBonusAccounts(accounts: List<ClientInfo>): ArrayList<ClientInfo> {
        val filtered = ArrayList<ClientInfo>()
        for (account in accounts) {
            if (account.useBonus() && account.isUseBonusAccountHistory
                && !account.isFamilyAccountForSimpleUser
            ) {
                filtered.add(account)
            }
        }
        return filtered
    }

    /**
     * The last condition reduces to "not a super-user family account, or one with no employees".
     * Super-user family accounts with employees therefore go only to filterFamilyAccounts, never
     * to both lists.
     */
    private fun filterPersonalAccounts(accounts: List<ClientInfo>): ArrayList<ClientInfo> {
        val filtered = ArrayList<ClientInfo>()
        for (account in accounts) {
            if (account.isPersonalAccount && account.isUseCashlessAccount
                && account.isUseCashlessAccountHistory && !account.isFamilyAccountForSimpleUser
                && (!account.isFamilyAccountForSuperUser
                        || account.isFamilyAccountForSuperUser && !account.hasEmployees())
            ) {
                filtered.add(account)
            }
        }
        return filtered
    }

    /**
     * These conditions are the complement of the super-user clause in filterPersonalAccounts.
     */
    private fun filterFamilyAccounts(accounts: List<ClientInfo>): ArrayList<ClientInfo> {
        val filtered = ArrayList<ClientInfo>()
        for (account in accounts) {
            if (account.isPersonalAccount && account.isUseCashlessAccountHistory
                && account.isFamilyAccountForSuperUser && account.hasEmployees()
            ) {
                filtered.add(account)
            }
        }
        return filtered
    }

    /**
     * Each pick posts its work to the main looper 100 ms later. It then rebuilds the chips with
     * the new selection, resets paging and reloads the first page for the current account.
     */
    private fun createChipListener(): CustomChips.ChipSelectedListener = object : CustomChips.ChipSelectedListener {
        override fun onChipSelected(chip: Int) {
            Handler(Looper.getMainLooper()).postDelayed({
                view.showChips(buildFilterChips(chip), createChipListener())
                hasMoreItems = true
                loadOffset = 0
                accountHistory.clear()
                loadHistoryPage(true)
            }, 100)
        }
    }

    /**
     * A new page is requested when scrolling stops (state 0 is SCROLL_STATE_IDLE) at the bottom of
     * the list. The list must also be able to scroll up, so a list that fits on screen without
     * scrolling never loads more. Example: loadOffset goes 0 → 30, then the next page is loaded.
     */
    private fun createScrollListener() = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val canScrollDown = recyclerView.canScrollVertically(1)
            val canScrollUp = recyclerView.canScrollVertically(-1)
            if (newState == 0 && !canScrollDown && hasMoreItems && canScrollUp && !isPageLoading) {
                loadOffset += 30
                loadHistoryPage(false)
            }
        }
    }

    /**
     * Chip ids 0, 1 and 2 match the cases in filterByChip.
     */
    private fun buildFilterChips(selected: Int): List<CustomChips.Chip> {
        val list = ArrayList<CustomChips.Chip>()
        val labelAll = context.resources.getString(R.string.family_filter_all)
        list.add(CustomChips.Chip(labelAll, 0, selected == 0))
        val labelDeposits = context.resources.getString(R.string.account_filter_deposits)
        list.add(CustomChips.Chip(labelDeposits, 1, selected == 1))
        val labelLosses = context.resources.getString(R.string.account_filter_losses)
        list.add(CustomChips.Chip(labelLosses, 2, selected == 2))
        return list
    }

    /**
     * The id is read once and then cleared in the provider. A null or non-numeric value becomes
     * -1, which means no pushed account.
     */
    private fun consumePushClientId() {
        if (launchType != PaymentType.USUAL) {
            selectedClientId = pushProvider.getPushClientId()?.toIntOrNull() ?: -1
            pushProvider.setPushClientId(null)
        }
    }

    /**
     * A pushed account decides the kind directly from the launch type. Otherwise the kind comes
     * from the model at selectedAccountIndex: BONUS for bonus pages, CASHLESS for the rest. A
     * missing account list or an out-of-range index also gives CASHLESS.
     */
    private val selectedAccountKind: AccountHistoryItem.AccountKind
        get() {
            return if (launchType == PaymentType.CASHLESS && selectedClientId != -1) {
                AccountHistoryItem.AccountKind.CASHLESS
            } else if (launchType == PaymentType.BONUS && selectedClientId != -1) {
                AccountHistoryItem.AccountKind.BONUS
            } else {
                val accounts = clientProvider.getClientAccounts() ?: return AccountHistoryItem.AccountKind.CASHLESS
                val mapped = mapToAccountModels(accounts)
                if (!mapped.isNullOrEmpty()) {
                    if (selectedAccountIndex >= 0 && selectedAccountIndex < mapped.size) {
                        val model = mapped[selectedAccountIndex]
                        return if (model.type == AccountModel.Type.FAMILY
                            || model.type == AccountModel.Type.PERSONAL
                            || model.type == AccountModel.Type.BUSINESS
                        ) {
                            AccountHistoryItem.AccountKind.CASHLESS
                        } else if (model.type == AccountModel.Type.BONUS) {
                            AccountHistoryItem.AccountKind.BONUS
                        } else {
                            AccountHistoryItem.AccountKind.CASHLESS
                        }
                    }
                }
                AccountHistoryItem.AccountKind.CASHLESS
            }
        }

    /**
     * USUAL launches use the id of the model at selectedAccountIndex, then the current client,
     * then -1. Other launches check the pushed id before trying the same fallbacks.
     */
    private val currentClientId: Int
        get() {
            return if (launchType == PaymentType.USUAL) {
                val accounts = mapToAccountModels(clientProvider.getClientAccounts())
                if (accounts != null) {
                    if (selectedAccountIndex >= 0 && selectedAccountIndex < accounts.size) {
                        return accounts[selectedAccountIndex].id
                    }
                }
                val currentClient = clientProvider.getCurrentClient() ?: return -1
                currentClient.id
            } else {
                if (selectedClientId != -1) {
                    return selectedClientId
                }
                val accounts = mapToAccountModels(clientProvider.getClientAccounts())
                if (accounts != null && selectedAccountIndex >= 0 && selectedAccountIndex < accounts.size) {
                    return accounts[selectedAccountIndex].id
                }
                val currentClient = clientProvider.getCurrentClient() ?: return -1
                currentClient.id
            }
        }

    override fun initInjection() {
        TaxophoneApplication.instance.appComponent.injectAccountHistoryPresenter(this)
    }
}
