/*
 * Builds a settings screen as a custom view. Construction inflates the settings layout, looks up
 * its two link rows and five checkbox rows, and wires the wide tap areas to those rows. A caller
 * then drives the screen through the MainMenuView overrides, passing in each row's text, checked
 * state, visibility and change callback, and configuring the top bar. The rows are held in
 * lateinit fields that are set during construction, so every override can use them once the
 * constructor returns. Row callbacks only forward the user's tap or new switch value to the lambda
 * the caller supplied.
 */
package app.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SettingsView constructor(context: Context) : BaseView(context), MainMenuView {

    /**
     * Each link row has a separate, wider tap target. Taps there are relayed to the row's own
     * clickable, so the handler set in setMenuSectionState or showMenuSection also serves the wide
     * area.
     */
    lateinit var changeCityView: LinkToOtherViewView
    lateinit var changeCityClickable: View
    lateinit var changeLanguageView: LinkToOtherViewView
    lateinit var changeLanguageClickable: View
    /**
     * The texts, checked states and switch listeners of these checkbox rows are filled in by the
     * overrides below.
     */
    lateinit var navigationItem: TaxophoneCheckbox
    lateinit var pushInfoItem: TaxophoneCheckbox
    lateinit var mailInfoItem: TaxophoneCheckbox
    lateinit var smsNotifyItem: TaxophoneCheckbox
    lateinit var callsNotifyItem: TaxophoneCheckbox

    init {
        initViews()
    }

    private fun initViews() {
        // The layout is inflated with attachToRoot false and then added through addView, so its
        // root becomes a child of this view. bindViews must run after addView, because
        // findViewById searches only the view's children.
        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.layout_settings_view,
                this,
                false
            )
        addView(view)
        bindViews()
        setClickListeners()
    }

    private fun bindViews() {
        changeCityView = findViewById(R.id.layout_settings_change_city)
        changeCityClickable = findViewById(R.id.layout_settings_change_city_clickable)

        changeLanguageView = findViewById(R.id.layout_settings_change_language)
        changeLanguageClickable = findViewById(R.id.layout_settings_change_language_clickable)

        navigationItem = findViewById(R.id.layout_settings_geo_location)
        pushInfoItem = findViewById(R.id.layout_settings_push_info)
        mailInfoItem = findViewById(R.id.layout_settings_mail_info)
        smsNotifyItem = findViewById(R.id.layout_settings_disable_sms)
        callsNotifyItem = findViewById(R.id.layout_settings_disable_calls)
    }

    // Taps on the wider clickable area are forwarded to the row's own click handler.
    private fun setClickListeners() {
        changeCityClickable.setOnClickListener {
            // Using post delays the forwarded click to a later main-thread message, so it runs
            // after the current click dispatch has finished instead of inside it.
            it.post {
                changeCityView.clickable.performClick()
            }
        }

        changeLanguageClickable.setOnClickListener {
            it.post {
                changeLanguageView.clickable.performClick()
            }
        }
    }

    /**
     * Shows the settings title on one line with white backgrounds. A back tap calls
     * onBackClickListener if one was given and does nothing when it is null.
     */
    override fun bindTopBar(topBarView: TopBarView, onBackClickListener: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_settings))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener(View.OnClickListener { view: View ->
            onBackClickListener?.call()
        })
        topBarView.setBackButtonFlags(true, false)
        topBarView.updateViews()
    }

    /**
     * Styles the city row and sends its taps to onChangeCity. When cityEnabled is false the row is
     * set to GONE, so it takes no space, but it still gets its listener and refresh.
     */
    override fun setMenuSectionState(onChangeCity: () -> Unit, cityEnabled: Boolean) {
        changeCityView.setArrowColor(R.color.settings_text_color)
        changeCityView.setTextBold()
        changeCityView.setTextColor(R.color.settings_text_color)
        changeCityView.clickable.setOnClickListener {
            onChangeCity()
        }
        changeCityView.refresh()
        changeCityView.visibility = if (cityEnabled) View.VISIBLE else View.GONE
    }

    override fun setChangeCityTitle(changeCityResId: Int) {
        // An id of 0 is skipped and the current title stays in place, since 0 is never a valid
        // Android resource id.
        if (changeCityResId != 0) {
            changeCityView.setTextResource(changeCityResId)
        }
    }

    override fun setChangeCitySubtitle(cityName: String) {
        changeCityView.setSubtitle(cityName)
    }

    override fun showMenuSection(onChangeLanguage: () -> Unit) {
        changeLanguageView.setTextBold()
        changeLanguageView.setArrowColor(R.color.settings_text_color)
        changeLanguageView.setTextColor(R.color.settings_text_color)
        changeLanguageView.clickable.setOnClickListener {
            onChangeLanguage()
        }
        changeLanguageView.refresh()
    }

    /**
     * Unlike setChangeCityTitle, this passes the id through without a check for 0.
     */
    override fun setChangeLanguageTitle(changeLanguageResId: Int) {
        changeLanguageView.setTextResource(changeLanguageResId)
    }

    override fun setChangeLanguageSubtitle(language: String) {
        changeLanguageView.setSubtitle(language)
    }

    /**
     * The initial checked value is applied before this onChange is attached to the location row.
     */
    override fun showMenuItem(onChange: (Boolean) -> Unit, checked: Boolean) {
        navigationItem.setTitleText(R.string.gps_request)
        navigationItem.setTitleStyleBold(true)
        navigationItem.setDescText(R.string.gps_request_description)
        navigationItem.setChecked(checked)
        navigationItem.setSwitchListener {
            onChange(it)
        }
    }

    override fun setMenuItemState(onChange: (Boolean) -> Unit, checked: Boolean) {
        pushInfoItem.setTitleText(R.string.push_request)
        pushInfoItem.setTitleStyleBold(true)
        pushInfoItem.setDescText(R.string.push_request_description)
        pushInfoItem.setChecked(checked)
        pushInfoItem.setSwitchListener {
            onChange(it)
        }
    }

    /**
     * The pushEnabled argument sets the mail row's checked state. Enabled and visibility are
     * applied last, so a hidden or disabled row still gets its texts and listener.
     */
    override fun showMenuItemWithFlags(
        onChange: (Boolean) -> Unit,
        pushEnabled: Boolean,
        isVisible: Boolean,
        enabled: Boolean
    ) {
        mailInfoItem.setTitleText(R.string.about_company_activity_mail_informing)
        mailInfoItem.setTitleStyleBold(true)
        mailInfoItem.setDescText(R.string.about_company_activity_mail_informing_comment)
        mailInfoItem.setChecked(pushEnabled)
        mailInfoItem.setSwitchListener {
            onChange(it)
        }
        mailInfoItem.setEnabled(enabled)
        mailInfoItem.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Changes only the enabled flag and leaves the texts, checked state and listener from
     * showMenuItemWithFlags untouched.
     */
    override fun setMailInfoItemState(enabled: Boolean) {
        mailInfoItem.setEnabled(enabled)
    }

    override fun updateMenuItem(
        onChange: (Boolean) -> Unit,
        smsNotifyEnabled: Boolean,
        notifyVisible: Boolean
    ) {
        // When notifyVisible is false the row is only hidden, and anything set by an earlier
        // visible call stays as it was. Only a later call with notifyVisible true makes the row
        // VISIBLE again and reapplies smsNotifyEnabled.
        if (notifyVisible) {
            smsNotifyItem.setTitleText(R.string.settings_sms_notify_title)
            smsNotifyItem.setTitleStyleBold(true)
            smsNotifyItem.setDescText(R.string.settings_sms_notify_desc)
            smsNotifyItem.setChecked(smsNotifyEnabled)
            smsNotifyItem.visibility = View.VISIBLE
            smsNotifyItem.setSwitchListener {
                onChange(it)
            }
        } else {
            smsNotifyItem.visibility = View.GONE
        }
    }

    override fun refreshMenuItem(
        onChange: (Boolean) -> Unit,
        callsNotifyEnabled: Boolean,
        notifyVisible: Boolean
    ) {
        // Follows the same visible-or-GONE rule as updateMenuItem, applied to the calls row with
        // callsNotifyEnabled.
        if (notifyVisible) {
            callsNotifyItem.setTitleText(R.string.settings_calls_notify_title)
            callsNotifyItem.setTitleStyleBold(true)
            callsNotifyItem.setDescText(R.string.settings_calls_notify_desc)
            callsNotifyItem.setChecked(callsNotifyEnabled)
            callsNotifyItem.visibility = View.VISIBLE
            callsNotifyItem.setSwitchListener {
                onChange(it)
            }
        } else {
            callsNotifyItem.visibility = View.GONE
        }
    }

    /**
     * Toggles only whether the SMS row can be used; its visibility and checked state are left
     * unchanged.
     */
    override fun setSMSNotifyItemState(enabled: Boolean) {
        smsNotifyItem.setEnabled(enabled)
    }

    override fun setCallsNotifyItemState(enabled: Boolean) {
        callsNotifyItem.setEnabled(enabled)
    }

    fun onReset() {
    }
}
