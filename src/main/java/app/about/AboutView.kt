/*
 * Inflates the about layout into itself, looks up its child views, and is then driven through
 * AboutContract calls. showState shows or hides four optional rows (privacy, user data change,
 * demo, map terms) along with their dividers, and routes each row's click to a passed Callback.
 * Separate setters fill in the name, icon, version, limited-mode label and update button.
 * configureTopBar styles a shared TopBarView and sends its clicks to an Action. showSnackbar keeps
 * one Snackbar in a field between calls, and onSnackbarAction dismisses it before running the
 * retry callback.
 */
package app.about

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar

import app.base.Action
import app.funds.model.Callback
import app.map.model.ThemeColor

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import base.BaseView

class AboutView(context: Context) : BaseView(context), AboutContract {

    /**
     * All of these are assigned only in bindViews, which runs from init, so reading one from a
     * call made before that point throws UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var iconImageView: ImageView
    lateinit var appNameTextView: TextView
    lateinit var updateButton: Button
    lateinit var privacyTextView: TextView
    lateinit var privacyDivider: View
    lateinit var userDataTextView: TextView
    lateinit var userDataChangeDivider: View
    lateinit var demoTextView: TextView
    lateinit var demoTextViewDivider: View
    lateinit var yandexMapTermsView: TextView
    lateinit var yandexMapTermsDivider: View
    lateinit var versionTextView: TextView
    lateinit var limitedModeTextView: TextView

    /**
     * This is null until the first showSnackbar call, and becomes null again whenever a
     * still-visible snackbar is replaced.
     */
    private var snackbar: Snackbar? = null

    init {
        this.initLayout()
    }

    private fun initLayout() {
        // Passing this view as root with attachToRoot false lets the XML layout params apply; the
        // inflated tree is attached by the addView that follows.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_about_view, this, false)
        addView(view)
        // This must run after addView, because findViewById searches this view's children, and the
        // inflated tree is not one of them until it is added.
        bindViews()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.about_root_view)
        iconImageView = findViewById(R.id.about_icon)
        appNameTextView = findViewById(R.id.about_title)
        updateButton = findViewById(R.id.about_update)
        privacyTextView = findViewById(R.id.about_view_privacy)
        privacyDivider = findViewById(R.id.about_view_privacy_divider)
        userDataTextView = findViewById(R.id.about_view_user_data_change)
        demoTextView = findViewById(R.id.about_view_demo)
        demoTextViewDivider = findViewById(R.id.about_view_demo_divider)
        yandexMapTermsView = findViewById(R.id.about_view_map_terms)
        yandexMapTermsDivider = findViewById(R.id.about_view_map_terms_divider)
        versionTextView = findViewById(R.id.about_view_version)
        limitedModeTextView = findViewById(R.id.about_view_limit_mode)
        userDataChangeDivider = findViewById(R.id.about_view_user_data_change_divider)
    }

    /**
     * Nothing is cleared here, so the texts, listeners and visibility set by earlier calls stay as
     * they were.
     */
    override fun onReset() {}
    override fun showState(
        onShowPrivacy: Callback,
        showPrivacy: Boolean,
        onUserDataChange: Callback,
        showUserData: Boolean,
        onShowDemo: Callback,
        showDemo: Boolean,
        onYandexClick: Callback,
        showYandexTerms: Boolean
    ) {
        bindPrivacyView(onShowPrivacy, showPrivacy)
        bindUserDataView(onUserDataChange, showUserData)
        bindDemoView(onShowDemo, showDemo)
        bindYandexTermsView(onYandexClick, showYandexTerms)
    }

    /**
     * Unlike the privacy and user-data rows, the text and listener are set even when the row is
     * hidden. For example, showDemo false still rebinds the click but leaves the row GONE, so it
     * cannot be tapped.
     */
    private fun bindDemoView(action: Callback, listener: Boolean) {
        demoTextView.setText(demoTextView.getResources().getString(R.string.menu_bottom_item_guide))
        demoTextView.setOnClickListener { view -> onDemoClicked(action, view) }
        demoTextView.visibility = if (listener) VISIBLE else GONE
        demoTextViewDivider.visibility = if (listener) VISIBLE else GONE
    }

    private fun onDemoClicked(action: Callback, view: View?) {
        action.invoke()
    }

    /**
     * When the row is hidden, its text and listener from an earlier call are left untouched, and
     * showing it again rebinds both.
     */
    private fun bindPrivacyView(action: Callback, listener: Boolean) {
        if (!listener) {
            privacyTextView.setVisibility(GONE)
            privacyDivider.setVisibility(GONE)
            return
        }

        privacyDivider.setVisibility(VISIBLE)
        privacyTextView.setVisibility(VISIBLE)
        privacyTextView.setText(privacyTextView.getResources().getString(R.string.activity_privacy_policy_title))
        privacyTextView.setOnClickListener { view -> onPrivacyClicked(action, view) }
    }

    private fun onPrivacyClicked(action: Callback, view: View?) {
        action.invoke()
    }

    /**
     * This is reached only through the listener that setUpdateHandler installs.
     */
    private fun onUpdateClicked(action: Callback, view: View?) {
        action.invoke()
    }

    private fun bindUserDataView(action: Callback, listener: Boolean) {
        if (listener) {
            userDataChangeDivider.setVisibility(VISIBLE)
            userDataTextView.setVisibility(VISIBLE)
            userDataTextView.setText(userDataTextView.getResources().getString(R.string.personal_data_request))
            userDataTextView.setOnClickListener { view -> onUserDataClicked(action, view) }

            return
        }

        userDataTextView.setVisibility(GONE)
        userDataChangeDivider.setVisibility(GONE)
    }

    private fun onUserDataClicked(action: Callback, view: View?) {
        action.invoke()
    }

    private fun bindYandexTermsView(action: Callback, listener: Boolean) {
        // The text comes from this view's resources rather than from the text view's own
        // resources.
        yandexMapTermsView.setText(getResources().getString(R.string.yandex_map_terms))
        yandexMapTermsView.setOnClickListener { view -> onYandexTermsClicked(action, view) }
        yandexMapTermsView.visibility = if (listener) VISIBLE else GONE
        yandexMapTermsDivider.visibility = if (listener) VISIBLE else GONE
    }

    private fun onYandexTermsClicked(action: Callback, view: View?) {
        action.invoke()
    }

    override fun configureTopBar(topBarView: TopBarView, handler: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.getContext().getString(R.string.activity_about_company_title))
        val backgroundType = ThemeColor.WHITE
        topBarView.setBackgroundType(backgroundType)
        topBarView.setBackBackgroundType(backgroundType)
        // The listener is set on the top bar as a whole; a null handler makes the click a no-op.
        topBarView.setClickListener { view -> runAction(handler, view) }
        topBarView.setBackButtonFlags(true, false)
        topBarView.updateViews()
    }

    override fun showSnackbar(message: String, actionLabel: String?, retryHandler: Callback?) {
        // The snackbar is kept and reused across calls. If the held one is still shown, it is
        // dismissed and dropped so that a fresh one is made below.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
            snackbar = null
        }

        // It is created when none is held, anchored to rootLayout. The duration fixed here then
        // applies to every later message shown on it.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        }

        // The text is set again on every call, because a snackbar kept from an earlier call still
        // holds the earlier message.
        snackbar!!.setText(message)
        var actionText: String? = actionLabel
        // Only null falls back to the default button text; an empty label is used as given.
        if (actionText == null) {
            actionText = context.getString(R.string.app_error_dialog_btn)
        }

        // The action is replaced on every call, so a tap always runs the retryHandler from the
        // most recent call.
        snackbar!!.setAction(actionText, { onSnackbarAction(retryHandler, it) })
        snackbar!!.show()
    }

    private fun onSnackbarAction(action: Callback?, view: View?) {
        // The snackbar is dismissed before the callback runs; a null callback only dismisses it.
        snackbar!!.dismiss()

        action?.invoke()
    }

    override fun setAppName(name: String) {
        appNameTextView.setText(name)
    }

    override fun setIcon(icon: Bitmap) {
        iconImageView.setImageBitmap(icon)
    }

    override fun setLimitedMode(limitMode: String?) {
        // A null or empty string hides the label and clears its text. For example, passing "" sets
        // the text to null and the visibility to GONE.
        if (limitMode != null && limitMode.isNotEmpty()) {
            limitedModeTextView.setText(limitMode)
            limitedModeTextView.setVisibility(VISIBLE)
            return
        }

        limitedModeTextView.setText(null)
        limitedModeTextView.setVisibility(GONE)
    }

    override fun setTaxophoneVersion(version: String) {
        versionTextView.setText(version)
    }

    /**
     * Calling this again replaces the earlier listener. The button's visibility is not changed
     * here.
     */
    override fun setUpdateHandler(action: Callback) {
        updateButton.setText(context.getString(R.string.about_update_btn_text))
        updateButton.setOnClickListener { view -> onUpdateClicked(action, view) }
    }

    /**
     * The clicked view is ignored; only the Action is run, if one is present.
     */
    private fun runAction(action: Action?, view: View?) {
        action?.call()
    }
}
