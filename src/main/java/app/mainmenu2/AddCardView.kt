/*
 * Hosts the add-card screen and two card-entry flows, a web payment page and an in-app card form.
 * The layout is inflated and both flow views are created once, during construction. A flow view is
 * attached to the shared add_card_container only when showOptions or showResult first needs it.
 * The single action button, the progress overlay and one reusable snackbar are driven by the
 * ActionButtonView calls. Each flow keeps the first listener it is given.
 */
package app.mainmenu2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.cardweb.AddCardWebView
import app.cardweb.CardInputSource
import app.funds.model.Callback
import app.map.model.ThemeColor
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseView

class AddCardView(context: Context) : BaseView(context), ActionButtonView {
    /**
     * These public views are assigned by bindViews during construction, so they are set before any
     * override can run.
     */
    lateinit var waitProgress: ProgressBar
    lateinit var rootView: ConstraintLayout
    lateinit var addCardButton: Button
    lateinit var errorTextView: TextView
    lateinit var whiteBackgroundView: View

    /**
     * Created once in initViews and reused on every call, so state such as the web URL and
     * listeners carries over between calls.
     */
    private lateinit var addCardWebType: AddCardWebView
    private lateinit var addCardAppType: CardInputSource
    /**
     * Null until the first showAlert; hideKeyboard and the action handler dismiss it but keep the
     * reference, so a hidden snackbar can be reused.
     */
    private var snackbar: Snackbar? = null

    init {
        initViews()
    }

    override fun clearState() {
        // nothing
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated views become children of this view and bindViews
        // can find them with findViewById.
        layoutInflater.inflate(R.layout.layout_add_card_view, this, true)
        // Must follow the inflate call, otherwise the lookups would find nothing.
        bindViews()

        // initialize views for different add card flows
        addCardAppType = CardInputSource(context)
        addCardWebType = AddCardWebView(context)
        // The error text starts as the unable-to-cancel title; setLoading later toggles its
        // visibility.
        setUnableToCancelTitle()
    }

    private fun setUnableToCancelTitle() {
        errorTextView.text = context.getText(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun invokeCallback(callback: Action?, view: View) {
        callback?.call()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        waitProgress = findViewById(R.id.add_card_progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        addCardButton = findViewById(R.id.add_card_button)
        errorTextView = findViewById(R.id.add_card_error_msg)
    }

    // Listeners

    private fun handleAddCardClick(clickHandler: Callback, view: View) {
        clickHandler()
    }

    private fun handleSnackbarAction(
        addCardView: AddCardView,
        callback: Callback?,
        view: View
    ) {
        // The non-null assertion relies on this handler being installed only by showAlert, after
        // snackbar has been assigned.
        addCardView.snackbar!!.dismiss()
        callback?.invoke()
    }

    // Implementation

    override fun setLoading(isLoading: Boolean) {
        errorTextView.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun showDialog(text: String, isClickable: Boolean, clickHandler: Callback) {
        addCardButton.text = text
        // The button is hidden when not clickable, but the listener below is still replaced, so a
        // later visibility change reuses the newest handler.
        addCardButton.visibility = if (isClickable) View.VISIBLE else View.GONE
        addCardButton.setOnClickListener { view -> handleAddCardClick(clickHandler, view) }
    }

    override fun showAlert(text: String, buttonText: String?, callback: Callback?) {
        // A visible snackbar is dismissed and a new one made; a hidden one is reused with its text
        // and action replaced.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
            snackbar = null
        }
        if (snackbar == null) {
            // The text is also set on the next line, which covers a hidden snackbar reused from an
            // earlier alert.
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)

        var actionButtonText = buttonText
        // A null button text falls back to the app_error_dialog_btn string, so the snackbar always
        // has an action.
        if (actionButtonText == null) {
            actionButtonText = context.getString(R.string.app_error_dialog_btn)
        }
        // Tapping the action dismisses the snackbar first, then runs the callback if it is not
        // null.
        snackbar!!.setAction(actionButtonText) { view -> handleSnackbarAction(this, callback, view) }
        snackbar!!.show()
    }

    override fun showOptions(
        paymentUrl: String?,
        paymentCallback: AddCardWebView.Listener
    ) {
        // The URL is updated on every call, even when the web view is already attached, and
        // configureWebView below then runs again.
        addCardWebType.urlString = paymentUrl
        if (!isViewInContainer(
                R.id.add_card_container,
                addCardWebType
            )
        ) addViewToContainer(
            R.id.add_card_container,
            addCardWebType
        )

        // Only the first listener is kept, and later paymentCallback values are ignored.
        if (addCardWebType.listener == null) addCardWebType.listener = paymentCallback
        addCardWebType.configureWebView()
    }

    override fun hideKeyboard() {
        // Only a visible snackbar is dismissed; its reference stays set.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun setInputEnabled(enabled: Boolean) {
        addCardAppType.setInputEnabled(enabled)
    }

    override fun refreshButtons() {
        // Undoes showDialog by hiding the button and dropping its click handler.
        addCardButton.visibility = View.GONE
        addCardButton.setOnClickListener(null)
    }

    override fun setActionButtonState(state: Boolean) {
        // Only enables or disables the button; its visibility is unchanged.
        addCardButton.isEnabled = state
    }

    override fun setTitleBar(topBar: TopBarView, callback: Action?, title: String) {
        topBar.setShouldShowTitle(true)
        topBar.setBackButtonFlags(true, false)
        topBar.setTitleSingleLine()
        topBar.setBackgroundType(ThemeColor.WHITE)
        topBar.setBackBackgroundType(ThemeColor.WHITE)
        // The clicked view is ignored; a null callback makes the click do nothing.
        topBar.setClickListener { view -> invokeCallback(callback, view) }
        topBar.setTitle(title)
        topBar.updateViews()
    }

    override fun setVisible(isVisible: Boolean) {
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        // The background and progress bar are always shown or hidden together.
        whiteBackgroundView.visibility = visibility
        waitProgress.visibility = visibility
    }

    override fun showResult(listener: CardInputSource.CardInputListener) {
        if (!isViewInContainer(R.id.add_card_container, addCardAppType)) addViewToContainer(
            R.id.add_card_container,
            addCardAppType
        )
        // As with the web flow, the first listener stays and later ones are ignored.
        if (addCardAppType.getListener() == null) addCardAppType.setListener(listener)
    }
}
