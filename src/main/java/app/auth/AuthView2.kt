package app.auth

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.base.Action
import io.reactivex.subjects.PublishSubject
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The log-in screen's view: the phone, name and e-mail fields, the four-digit code pad with its
 * resend timer, the profile form, and the progress and dialog helpers. Each field or button gets
 * its text and its handler from the presenter.
 */
interface AuthView2 {
    var displayState: AuthView.DisplayState

    fun getProfileImage(): Bitmap

    /** The name field. */
    fun showNameInput(name: String?, enabled: Boolean, validator: Function1<String, Unit>)

    /** The phone field, masked by maskTemplate and started with prefix. */
    fun showPhoneInput(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit, prefix: String)

    /** The profile e-mail field. */
    fun showProfileMailInput(mail: String?, enabled: Boolean, validator: Function1<String, Unit>)

    /** The e-mail field of the first step. */
    fun showMailInput(mail: String?, enabled: Boolean, validator: Function1<String, Unit>)

    /** The profile phone field. */
    fun showProfilePhoneInput(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit)

    fun setRatingText(rating: String?)

    fun showBirthdayInput(birthday: String?, enabled: Boolean, clickHandler: () -> Unit)

    /** Emits the code once all four digits are typed. */
    fun getCodeSubject(): PublishSubject<String>

    fun showInfo(text: String)

    fun showStateViews()

    fun setupPrivacyCheckBox(validator: (Boolean) -> Unit)

    /** The code pad's enter key gets the typed code. */
    fun setupEnterButton(clickHandler: (String) -> Unit, image: Drawable)

    fun setMailConfirmedTitle(title: String?)

    fun showCodeScreen()

    fun hideKeyboard()

    fun showPrivacyPolicy()

    fun showDefaultProfileImage()

    fun setStartAuthProgressState(enabled: Boolean)

    fun setNextRequestProgressState(enabled: Boolean)

    fun setMailConfirmedButtonState(enabled: Boolean)

    fun setProfileUpdateProgressState(enabled: Boolean)

    fun setUpdateProfileButtonState(enabled: Boolean)

    fun setCodeInputButtonsState(enabled: Boolean)

    fun setConfirmationCode(confirmationCode: String?)

    fun setTimeToNextRequest(text: String?)

    fun setCodeSendMessage(message: String?)

    fun setCodeErrorState(enabled: Boolean, nextRequestEnabled: Boolean)

    fun hideInputKeyboard()

    fun showTopBar(topBarView: TopBarView, titleRes: Int, backAllowed: Boolean, clickAction: Action?)

    fun setTopBarTitle(title: String)

    fun setStartAuthButtonEnabled(enabled: Boolean)

    fun setupStartAuthButton(textRes: Int, clickHandler: () -> Unit)

    /** The profile name field. */
    fun showProfileNameInput(name: String?, enabled: Boolean, validator: (String) -> Unit)

    fun setupNextRequestButton(textRes: Int, enabled: Boolean, clickHandler: () -> Unit)

    /** The resend button. */
    fun setupMailConfirmedButton(textRes: Int, enabled: Boolean, action: () -> Unit)

    fun setupUpdateProfileButton(textRes: Int, enabled: Boolean, clickHandler: () -> Unit)

    fun showBitmap(bitmap: Bitmap?, clickHandler: () -> Unit)

    fun showProfileDrawable(drawable: Drawable?, isUserInfo: Boolean, runnable: () -> Unit)

    fun setCityResetBlock(title: String? = null, enabled: Boolean = false, runnable: (() -> Unit)? = null)

    fun setCommonLoadProgress(visible: Boolean, mode: AuthView.ProgressBarMode = AuthView.ProgressBarMode.NONE)

    fun onCodeResent()
}
