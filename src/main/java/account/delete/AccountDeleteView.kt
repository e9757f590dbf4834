package account.delete

import android.view.View
import app.base.Action
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The account deletion screen's view: a hint with the masked phone, the phone field with its
 * error text, and the delete button.
 */
interface AccountDeleteView {
    fun setPhoneHint(hint: String)

    fun setPhoneData(
        number: String,
        phone: String,
        errorMessage: String?,
        textListener: (String) -> Unit,
        deleteClickHandler: () -> Unit
    )

    fun setDeleteButtonState(enabled: Boolean)

    fun setButtonClickHandler(clickHandler: () -> Unit)

    fun getEditView(): View

    fun setTopBar(topBarView: TopBarView, action: Action?)

    fun setHelperText(text: String?)
}
