/*
 * Builds the account deletion screen by inflating its layout into this view and binding four
 * widgets: the hint text, the phone field, the info line and the delete button. The presenter
 * fills the phone field and wires its text and done-key callbacks through setPhoneData. The
 * button's enabled state and click handler are set separately. setTopBar styles the shared top bar
 * with the screen title and an optional back action.
 */
package account.delete

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AccountDeleteView2(context: Context) : BaseView(context), AccountDeleteView {

    private val hintView: TextView
    private val phoneView: EditText
    private val infoView: TextView
    private val deleteButton: Button

    init {
        // The layout is inflated with attachToRoot false and then added by hand, so its root
        // becomes a child of this view before the lookups below run.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, false))
        hintView = findViewById(R.id.account_delete_phone_hint)
        phoneView = findViewById(R.id.account_delete_phone_value)
        infoView = findViewById(R.id.account_delete_phone_info)
        deleteButton = findViewById(R.id.account_delete_button)
    }

    override fun setPhoneHint(hint: String) {
        hintView.text = hint
    }

    /**
     * The field starts with the phone prefix; each change goes to textListener, and the keyboard's
     * done key deletes as the button does.
     */
    override fun setPhoneData(
        number: String,
        phone: String,
        errorMessage: String?,
        textListener: (String) -> Unit,
        deleteClickHandler: () -> Unit
    ) {
        phoneView.hint = number
        phoneView.setText(phone)
        // Puts the cursor after the given text, so typing continues at its end; for example, a
        // text of 3 characters gives position 3.
        phoneView.setSelection(phone.length)
        setHelperText(errorMessage)
        phoneView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is reported as an empty string, so textListener never receives
                // null.
                textListener(s?.toString() ?: "")
            }
        })
        phoneView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) deleteClickHandler()
            // Returning false leaves the action unconsumed, so the platform's default handling of
            // the key still runs.
            false
        }
    }

    override fun setDeleteButtonState(enabled: Boolean) {
        deleteButton.isEnabled = enabled
    }

    override fun setButtonClickHandler(clickHandler: () -> Unit) {
        deleteButton.setOnClickListener { clickHandler() }
    }

    override fun getEditView(): View = phoneView

    override fun setTopBar(topBarView: TopBarView, action: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitle(context.getString(R.string.account_delete_activity_title))
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener { action?.call() }
        topBarView.updateViews()
    }

    override fun setHelperText(text: String?) {
        infoView.text = text
        // Null or empty text hides the line with GONE, so it takes no space; any other text shows
        // it.
        infoView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
