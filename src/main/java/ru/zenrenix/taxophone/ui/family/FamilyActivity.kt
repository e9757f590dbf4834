/*
 * Hosts the family payments screen: it binds views, injects the presenter and view, wires them
 * together and reloads payment data. Listener callbacks either open a card's authorization URI or
 * start AddCardActivity. A static callback stored by `launch` runs once on back navigation when
 * the presenter does not consume the back press. It is dropped when the activity finishes.
 */
package ru.zenrenix.taxophone.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import screens.ScreenIds
import app.base.Action
import app.base.BaseScreenActivity
import app.di.MessageModule
import app.format.UrlOpener
import app.ui.injection.FamilyComponent
import family.payments.FamilyPaymentsContract
import family.payments.FamilyView
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class FamilyActivity : BaseScreenActivity(), Action, FamilyPaymentsContract.Listener {

    // region Fields

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: FamilyPaymentsContract

    @Inject
    lateinit var view: FamilyView

    // endregion

    // region Methods

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun initDI() {
        FamilyComponent.builder()
            .messageModule(MessageModule(this))
            .build().inject(this)
    }

    private fun setCurrentScreen() {
        presenter.analytics().setCurrentScreen(
            this,
            ScreenIds.FAMILY,
            FamilyActivity::class.java,
            Bundle()
        )
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        bindViews()
        initDI()

        view.setTopBar(topBarView, this)

        attachView(container.id, view as View)

        // The view and listener are attached before setupView and reloadPaymentData so the
        // presenter has targets for the results.
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.setupView()
        presenter.reloadPaymentData()
    }

    override fun onDestroy() {
        // The presenter stops on every destroy. The pending callback is cleared only when
        // finishing, so it survives recreation such as a configuration change.
        presenter.onStop()
        if (isFinishing) {
            pendingCallback = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreen()
        // The card-changed flag is cleared right after reloading, so each change causes exactly
        // one reload on resume.
        if (presenter.payments().isCardChanged()) {
            presenter.reloadCards()
            presenter.payments().setCardChanged(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 421 is handled. RESULT_OK reloads the cards and any other result
            // refreshes the add-card button. Other request codes are ignored.
            421 -> if (resultCode == Activity.RESULT_OK) presenter.reloadCards() else presenter.updateAddCardButton()
        }
    }

    public override fun onBackPressed() {
        // The presenter handles back first. If it returns false, the pending callback runs once
        // and is cleared before the default back behaviour.
        if (!presenter.onBackPressed()) {
            pendingCallback?.run()
            pendingCallback = null
            super.onBackPressed()
        }
    }

    // endregion

    // region Overrides

    override fun call() {
        onBackPressed()
    }

    // endregion

    // region FamilyPaymentsContract.Listener

    override fun onCardChosen(card: CommonCard?) {
        // The card is cast to CardForGate, and a null card goes to AddCardActivity with a null
        // path. The URI is opened externally only when needToOpenSBOL() is true and
        // authorizationPath is non-empty. Otherwise AddCardActivity receives the path.
        val cardForGate = card as CardForGate?
        if (cardForGate != null && cardForGate.needToOpenSBOL() && !cardForGate.authorizationPath.isNullOrEmpty()) {
            UrlOpener.openIntentUriIfResolvable(
                this,
                cardForGate.authorizationPath!!,
                presenter.logger()
            )
        } else {
            AddCardActivity.launch(this, cardForGate?.authorizationPath)
        }
    }

    override fun onPaymentError(msg: String?) {
        // A null or empty message is replaced by the generic add-card error string.
        view.showMessage(if (msg.isNullOrEmpty()) getString(R.string.activity_add_card_error) else msg)
    }

    override fun onAuthorizationReceived(authorizationPath: String?) {
        // A non-empty path is passed on. A null or empty one uses the launch overload without a
        // path.
        if (!authorizationPath.isNullOrEmpty()) {
            AddCardActivity.launch(this, authorizationPath)
        } else {
            AddCardActivity.launch(this)
        }
    }

    // endregion

    companion object {
        /**
         * Static, so it is shared by every instance. It is held from launch until a back press
         * runs it or a finishing destroy clears it.
         */
        private var pendingCallback: ActionCallback? = null

        @JvmStatic
        fun launch(context: Context?, callback: ActionCallback?) {
            // The callback is stored even when the context is null, in which case no activity
            // starts but the callback stays set.
            pendingCallback = callback
            if (context != null) {
                context.startActivity(Intent(context, FamilyActivity::class.java))
            }
        }
    }
}
