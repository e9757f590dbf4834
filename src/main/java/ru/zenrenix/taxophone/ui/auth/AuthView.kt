/*
 * Runs the sign-in and profile screen as one custom view whose layout holds the widgets of all
 * five display states at once. Callers fill fields and wire handlers through the setter methods,
 * set displayState, and then call showStateViews, which fades the current state's widgets in and
 * the rest out. Digits typed on the on-screen keypad build a code of up to four characters that
 * fills four text views and is pushed through inputSubject when it is complete. Edits in text
 * fields reach callers through ValidatingWatcher callbacks. ConstraintSet edits move the progress
 * bar onto a chosen button, and global layout listeners compare heights to tell whether the soft
 * keyboard is open.
 */
package ru.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.base.Action
import app.auth.AuthPresenter
import app.auth.AuthView2
import app.maskedtext.MaskedText
import parser.PhoneSlotParser
import phone.mask.DefaultPhoneSlots
import phone.watcher.InputFormatter
import io.reactivex.subjects.PublishSubject
import app.format.ScreenUtils
import app.map.model.ThemeColor

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation.EndListener
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.fragments.WebFragment
import ru.zenrenix.taxophone.view.fragments.WebFragment.WebCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

import base.BaseView

/**
 * The constructor takes only a Context, and the init block inflates the layout and binds every
 * view at once. So all lateinit view fields are set before any AuthView2 or WebCallback method can
 * run. The view holds its own state (code, display state, flags) and reads it back when later
 * calls arrive.
 */
class AuthView(context: Context) : BaseView(context), AuthView2, WebCallback {

    /**
     * The root ConstraintLayout of the inflated layout. showInfo anchors snackbars to it, and
     * setProgressAnchor clones its constraints and applies the changed copy back to it.
     */
    lateinit var rootLayout: ConstraintLayout

    /**
     * These are the name, phone and mail fields of the INPUT_INFO state. The code casts each
     * field's grandparent to TextInputLayout to set hints, and fades that grandparent to show or
     * hide the whole field, so the layout must keep this nesting.
     */
    lateinit var nameTextInput: TextInputEditText
    lateinit var phoneTextInput: TextInputEditText
    lateinit var mailTextInput: TextInputEditText

    /**
     * The main action button of the input state. Its text and click handler come from
     * setupStartAuthButton, and its enabled state comes from setStartAuthButtonEnabled,
     * setStartAuthProgressState and onPageError.
     */
    lateinit var startAuthButton: Button

    /**
     * The privacy checkbox and the frame that hosts the WebFragment, which showPrivacyPolicy
     * places there. The checkbox only becomes usable once the page reports onPageLoaded in
     * INPUT_INFO.
     */
    lateinit var acceptCheckBox: AppCompatCheckBox
    lateinit var webViewFrame: FrameLayout

    /**
     * A single progress bar shared by every state. setCommonLoadProgress shows or hides it, and
     * setProgressAnchor re-centres it over whichever button is busy.
     */
    lateinit var actionInProgress: ProgressBar

    /**
     * Header text above the code digits. setCodeSendMessage sets it.
     */
    lateinit var codeInputHeader: TextView
    /**
     * These four text views show the code, one character each, by position. Only updateCodeDigits
     * and clearCodeInputs write to them.
     */
    lateinit var codeInput0: TextView
    lateinit var codeInput1: TextView
    lateinit var codeInput2: TextView
    lateinit var codeInput3: TextView

    /**
     * Underlines under the four digits. On small devices applySmallDevTextSizes narrows them.
     * showInputInfoState reads the visibility of the first one to tell whether the code screen was
     * last shown.
     */
    lateinit var codeInputUnderline0: View
    lateinit var codeInputUnderline1: View
    lateinit var codeInputUnderline2: View
    lateinit var codeInputUnderline3: View

    /**
     * The error label that animateCodeInputError blinks after a wrong code.
     */
    lateinit var codeInputError: TextView
    /**
     * Countdown text until another code can be requested, and the button that asks for one.
     */
    lateinit var codeNextRequest: TextView
    lateinit var nextRequestButton: Button

    /**
     * A backdrop behind the keypad. showProfileState waits for its fade-out before it shows the
     * profile widgets.
     */
    lateinit var keyboardShadowView: View

    /**
     * The ten digit keys of the on-screen keypad. bindButtonListeners maps each one to
     * appendCodeDigit with its own digit.
     */
    lateinit var button0: Button
    lateinit var button1: Button
    lateinit var button2: Button
    lateinit var button3: Button
    lateinit var button4: Button
    lateinit var button5: Button
    lateinit var button6: Button
    lateinit var button7: Button
    lateinit var button8: Button
    lateinit var button9: Button
    /**
     * buttonEnter is enabled only while the code has exactly four characters. buttonBackSpace
     * removes the last character.
     */
    lateinit var buttonEnter: ImageButton
    lateinit var buttonBackSpace: ImageButton

    /**
     * The title, animated image and button of the mail states (CHECK_MAIL and MAIL_CONFIRMED).
     */
    lateinit var mailConfirmedTitle: TextView
    lateinit var mailConfirmed: ImageView

    lateinit var mailConfirmedButton: Button

    /**
     * The save button of the PROFILE state. Besides its enabled state, its visibility also depends
     * on the keyboard and on the update progress.
     */
    lateinit var updateProfile: Button

    /**
     * The avatar image. showBitmap, showProfileDrawable and showDefaultProfileImage each set its
     * content and padding, and getProfileImage reads it back.
     */
    lateinit var profileImage: ImageView

    lateinit var ratingView: TextView

    lateinit var shadowView: View

    /**
     * Icons placed beside the four profile fields. They fade together with their fields in
     * showProfileState.
     */
    lateinit var nameImageView: ImageView
    lateinit var phoneImageView: ImageView
    lateinit var mailImageView: ImageView
    lateinit var bDayImageView: ImageView

    /**
     * Fields of the PROFILE state. The visibility of each EditText itself, not of its container,
     * records whether the field is enabled, and showProfileState reads it to decide which
     * containers to fade in.
     */
    lateinit var profileNameTextInput: TextInputEditText
    lateinit var profilePhoneTextInput: TextInputEditText
    lateinit var profileMailTextInput: TextInputEditText
    lateinit var profileBDayTextInput: TextInputEditText

    /**
     * These four views make up the city reset row. setCityResetBlock shows or hides them together.
     */
    lateinit var cityResetSupTitle: TextView
    lateinit var cityResetTitle: TextView
    lateinit var cityResetImageView: ImageView
    lateinit var cityResetClickableView: View

    /**
     * The code typed so far. It is null or a string that the keypad keeps at no more than four
     * characters, though setConfirmationCode can store any string. The keypad, the enter button
     * handler and updateCodeDigits all read it.
     */
    var code: String? = null

    /**
     * Counter and direction flag for the error blink. setCodeErrorState resets both before
     * animateCodeInputError starts.
     */
    private var codeErrorCount: Int = 0
    private var codeErrorVisible: Boolean = false
    /**
     * Written by the layout listener from addLayoutListener on each layout pass. The profile mail
     * focus listener reads it so it only opens the keyboard when it seems closed.
     */
    private var keyboardVisible: Boolean = false
    private var outputReady: Boolean = false
    private var inputReady: Boolean = false
    private var profileReady: Boolean = false

    /**
     * Kept by showTopBar so that setTopBarTitle can change the title later. It stays null until
     * showTopBar runs, and setTopBarTitle does nothing before then.
     */
    private var topBar: TopBarView? = null
    /**
     * Set on the first showProfilePhoneInput call. Later calls then skip installing another mask
     * formatter and another validating watcher on the same field.
     */
    private var phoneMaskApplied: Boolean = false
    /**
     * The enabled state of the update button saved when its progress starts, so
     * setProfileUpdateProgressState can restore it when the progress ends.
     */
    private var updateProfileWasEnabled: Boolean = false
    /**
     * Guards addKeyboardListener, which both showBitmap and showProfileDrawable call.
     */
    private var keyboardListenerAdded: Boolean = false

    /**
     * The last snackbar shown, so showInfo can dismiss it before it shows a new one and at most
     * one stays on screen.
     */
    private var snackbar: Snackbar? = null

    /**
     * Gets each completed four-digit code. A PublishSubject sends only to observers subscribed at
     * the moment of emission, so a code completed before anyone subscribes is not replayed.
     */
    private val inputSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Chooses which branch showStateViews runs. setTimeToNextRequest and setCodeErrorState check
     * it as well. Callers must set it before they call showStateViews.
     */
    override var displayState: DisplayState = DisplayState.INPUT_INFO

    /**
     * Becomes false while a profile update is in progress. updateProfileButtonVisibility then
     * leaves the button's visibility alone, so the keyboard listener does not bring back a button
     * that the progress state hid.
     */
    private var updateProfileVisible: Boolean = true

    /**
     * Runs after the property initializers above, so inputSubject and the flags already exist when
     * the listeners are installed.
     */
    init {
        init()
    }

    /**
     * The drawable must be a BitmapDrawable, or this throws. For example, a drawable set through
     * showProfileDrawable or showDefaultProfileImage may not be one.
     */
    override fun getProfileImage(): Bitmap {
        profileImage.invalidate()
        return (profileImage.drawable as BitmapDrawable).bitmap
    }

    private fun init() {
        // The layout is inflated with attachToRoot false and then added as this view's child.
        // Every findViewById in bindViews searches inside that child.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false))

        // The order matters: the views must be bound before any listener or setup step touches the
        // lateinit fields, or those fields would throw on access.
        bindViews()
        bindButtonListeners()
        addLayoutListener()
        // Besides setting the error text, this also installs the profile mail focus listener, so
        // that handling is ready from construction on.
        setupCodeInputError()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root)
        nameTextInput = findViewById(R.id.auth_view_name_value)
        phoneTextInput = findViewById(R.id.auth_view_phone_value)
        mailTextInput = findViewById(R.id.auth_view_email_value)
        startAuthButton = findViewById(R.id.auth_view_start_auth)
        acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
        webViewFrame = findViewById(R.id.auth_view_privacy_content)
        actionInProgress = findViewById(R.id.auth_view_user_info_load_progress)
        codeInputHeader = findViewById(R.id.auth_view_code_input_header)
        codeInput0 = findViewById(R.id.auth_view_digit_0)
        codeInput1 = findViewById(R.id.auth_view_digit_1)
        codeInput2 = findViewById(R.id.auth_view_digit_2)
        codeInput3 = findViewById(R.id.auth_view_digit_3)
        codeInputUnderline0 = findViewById(R.id.auth_view_digit_underline_0)
        codeInputUnderline1 = findViewById(R.id.auth_view_digit_underline_1)
        codeInputUnderline2 = findViewById(R.id.auth_view_digit_underline_2)
        codeInputUnderline3 = findViewById(R.id.auth_view_digit_underline_3)
        codeInputError = findViewById(R.id.auth_view_code_input_error)
        codeNextRequest = findViewById(R.id.auth_view_next_code_request)
        nextRequestButton = findViewById(R.id.auth_view_end_auth)
        keyboardShadowView = findViewById(R.id.auth_view_keyboard_shadow)
        button0 = findViewById(R.id.auth_view_button_0)
        button1 = findViewById(R.id.auth_view_button_1)
        button2 = findViewById(R.id.auth_view_button_2)
        button3 = findViewById(R.id.auth_view_button_3)
        button4 = findViewById(R.id.auth_view_button_4)
        button5 = findViewById(R.id.auth_view_button_5)
        button6 = findViewById(R.id.auth_view_button_6)
        button7 = findViewById(R.id.auth_view_button_7)
        button8 = findViewById(R.id.auth_view_button_8)
        button9 = findViewById(R.id.auth_view_button_9)
        buttonEnter = findViewById(R.id.auth_view_button_enter)
        buttonBackSpace = findViewById(R.id.auth_view_button_bs)
        mailConfirmedTitle = findViewById(R.id.auth_view_mail_confirmed_header)
        mailConfirmed = findViewById(R.id.auth_view_mail_confirmed_img)
        mailConfirmedButton = findViewById(R.id.auth_view_mail_confirmed_button)
        updateProfile = findViewById(R.id.auth_view_update_profile)
        profileImage = findViewById(R.id.auth_view_user_icon)
        ratingView = findViewById(R.id.auth_view_user_rating)
        shadowView = findViewById(R.id.auth_view_user_info_background)
        nameImageView = findViewById(R.id.auth_view_user_name_icon)
        phoneImageView = findViewById(R.id.auth_view_user_phone_icon)
        mailImageView = findViewById(R.id.auth_view_user_mail_icon)
        bDayImageView = findViewById(R.id.auth_view_user_b_day_icon)
        profileNameTextInput = findViewById(R.id.auth_view_user_name_info_value)
        profilePhoneTextInput = findViewById(R.id.auth_view_user_phone_info_value)
        profileMailTextInput = findViewById(R.id.auth_view_user_mail_info_value)
        profileBDayTextInput = findViewById(R.id.auth_view_user_b_day_info_value)
        cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
        cityResetTitle = findViewById(R.id.city_reset_title)
        cityResetImageView = findViewById(R.id.city_reset_arrow)
        cityResetClickableView = findViewById(R.id.city_reset_clickable)
    }

    private fun bindButtonListeners() {
        // Each key appends its digit as a one-character string. appendCodeDigit ignores presses
        // once four digits are stored.
        button0.setOnClickListener { appendCodeDigit("0") }
        button1.setOnClickListener { appendCodeDigit("1") }
        button2.setOnClickListener { appendCodeDigit("2") }
        button3.setOnClickListener { appendCodeDigit("3") }
        button4.setOnClickListener { appendCodeDigit("4") }
        button5.setOnClickListener { appendCodeDigit("5") }
        button6.setOnClickListener { appendCodeDigit("6") }
        button7.setOnClickListener { appendCodeDigit("7") }
        button8.setOnClickListener { appendCodeDigit("8") }
        button9.setOnClickListener { appendCodeDigit("9") }
        // The enter button gets no listener here. setupEnterButton installs it together with its
        // image.
        buttonBackSpace.setOnClickListener { deleteLastCodeDigit() }
    }

    private fun setupCodeInputError() {
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        setupProfileMailFocus()
    }

    private fun addLayoutListener() {
        // This listener stays for the life of the view tree and runs on every global layout pass,
        // including passes caused by the keyboard opening or closing.
        viewTreeObserver.addOnGlobalLayoutListener {
            // While the view is not shown, the keyboard guess and the update button are left as
            // they are.
            if (!isShown) return@addOnGlobalLayoutListener

            // The keyboard counts as open when this view is shorter than the screen by more than
            // the threshold. For example, with a screen height of 2000 px, a view height of 1200
            // px and a threshold of 500 px, 800 > 500 gives true.
            val isShow = ChatView.screenHeight - height > ChatView.keyboardThreshold
            // updateProfileButtonVisibility runs before keyboardVisible changes. It uses only the
            // new value passed in, not the old field.
            updateProfileButtonVisibility(isShow)
            keyboardVisible = isShow
        }
    }

    private fun updateProfileButtonVisibility(isShow: Boolean) {
        // The button is only toggled in the PROFILE state. In other states the listener leaves it
        // alone, because the state transitions fade it.
        if (displayState != DisplayState.PROFILE) return

        // An open keyboard hides the button with GONE, and a closed one brings it back with
        // VISIBLE. While a profile update is in progress, updateProfileVisible is false and the
        // current visibility (INVISIBLE from the progress state) is kept in both cases.
        updateProfile.visibility = if (isShow) {
            if (updateProfileVisible) View.GONE else updateProfile.visibility
        } else {
            if (updateProfileVisible) View.VISIBLE else updateProfile.visibility
        }
    }

    private fun appendCodeDigit(digit: String) {
        // A null code counts as empty, so the first press on a fresh screen starts a new code.
        val current = code ?: ""

        // Presses after the fourth digit change nothing. The code stays at four characters until
        // backspace removes one.
        if (current.length < 4) {
            code = current + digit
            // Enter becomes enabled only when this press makes the fourth digit. Pressing 1, 2, 3
            // leaves it disabled, and pressing 4 enables it.
            buttonEnter.isEnabled = code?.length == 4
            updateCodeDigits()

            // The code is emitted every time its length reaches four. For example, "1234" is
            // emitted; backspace then gives "123"; pressing 5 gives "1235", which is emitted as
            // well.
            if (code?.length == 4) {
                inputSubject.onNext(code ?: "")
            }
        }
    }

    private fun deleteLastCodeDigit() {
        val current = code

        when {
            // With nothing to delete, the only change is that enter is disabled again. The code
            // and the digit views stay as they were.
            current == null || current.isEmpty() -> {
                buttonEnter.isEnabled = false
            }

            else -> {
                // Drops the last character, for example "1234" to "123". That also disables enter,
                // because the length is no longer four.
                code = current.substring(0, current.length - 1)
                buttonEnter.isEnabled = code?.length == 4
                updateCodeDigits()
            }
        }
    }

    private fun updateCodeDigits() {
        val current = code

        // A null or empty code clears all four digit views rather than filling them with spaces.
        if (current == null || current.isEmpty()) {
            codeInput0.text = null
            codeInput1.text = null
            codeInput2.text = null
            codeInput3.text = null
            return
        }

        // The code is padded with spaces up to four slots, so slots past the end show a blank
        // instead of an older digit. For example, "12" becomes ['1','2',' ',' '].
        val chars = current.toCharArray().toMutableList()

        while (chars.size < 4) {
            chars.add(' ')
        }

        // Indexes past 3 map to no view and are skipped. So a longer string stored through
        // setConfirmationCode shows only its first four characters.
        for ((index, char) in chars.withIndex()) {
            val view = when (index) {
                0 -> codeInput0
                1 -> codeInput1
                2 -> codeInput2
                3 -> codeInput3
                else -> null
            } ?: continue

            view.text = char.toString()
        }
    }

    /**
     * Resets the four profile field icons to their fixed drawables. showProfileDrawable calls it
     * each time it sets the avatar.
     */
    private fun updateProfileIcons() {
        nameImageView.setImageResource(R.drawable.ic_auth_view_user_name)
        phoneImageView.setImageResource(R.drawable.ic_auth_view_user_phone)
        mailImageView.setImageResource(R.drawable.ic_auth_view_user_mail)
        bDayImageView.setImageResource(R.drawable.ic_auth_view_user_b_day)
    }

    /**
     * Only the first call registers a listener on the view tree observer. Both showBitmap and
     * showProfileDrawable call this, and later calls keep the listener already registered.
     */
    private fun addKeyboardListener() {
        if (keyboardListenerAdded) return
        if (nameTextInput.parent.parent is View) {
            val view = phoneTextInput.parent.parent as View
            keyboardListenerAdded = true
            // KeyboardLayoutListener calls hideInputKeyboard whenever a layout pass finds this
            // container shown and the keyboard closed. The flag is set before the listener is
            // registered.
            view.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(view, this))
        }
    }

    private fun applySmallMarginTop(view: View) {
        // On devices other than small ones, the top margin from the layout is kept unchanged.
        if (!ScreenUtils.isSmallDevice()) return

        val newMargin = context.resources.getDimension(R.dimen.small_margin).toInt()
        // The cast accepts null or MarginLayoutParams. Any other params type throws a
        // ClassCastException. Null params leave the view untouched.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams?

        if (params != null) {
            // Replaces the top margin with small_margin, in pixels, and assigns the params again
            // so the view lays itself out with the new margin.
            params.topMargin = newMargin
            view.layoutParams = params
            view.requestLayout()
        }
    }

    private fun applySmallDevUnderline(view: View) {
        if (!ScreenUtils.isSmallDevice()) return

        // getDimension returns pixels, which toInt truncates. Only the width of the underline
        // changes, so its height and constraints stay as they are.
        val newWidth = context.resources
            .getDimension(R.dimen.auth_code_input_underline_width_small_dev).toInt()
        val lp = view.layoutParams

        if (lp != null) {
            lp.width = newWidth
            view.layoutParams = lp
            view.requestLayout()
        }
    }

    private fun resetNextRequestMargin() {
        if (!ScreenUtils.isSmallDevice()) return

        // Clears the top margin of the next request button on small devices. The root layout is
        // asked to lay out again even when the button has no margin params.
        val params = nextRequestButton.layoutParams as ViewGroup.MarginLayoutParams?

        if (params != null) {
            params.topMargin = 0
            nextRequestButton.layoutParams = params
        }
        rootLayout.requestLayout()
    }

    private fun resetProfileNameMargin() {
        if (!ScreenUtils.isSmallDevice()) return

        // Clears the top margin of the profile name field on small devices. showProfileState calls
        // this after the birthday field has faded in, or right away when that field is disabled.
        val params = profileNameTextInput.layoutParams as ViewGroup.MarginLayoutParams?

        if (params != null) {
            params.topMargin = 0
            profileNameTextInput.layoutParams = params
            profileNameTextInput.requestLayout()
        }
    }

    /**
     * A null or empty mask (no mask stored yet) uses the default slot set. Otherwise every HASH character in the template
     * becomes UNDERSCORE before it is parsed into slots, so the template uses underscores as digit
     * placeholders.
     */
    private fun applyPhoneMask(editText: TextInputEditText, mask: String?) {
        // With no mask template, the default full phone slot set is used instead.
        val slots = if (mask.isNullOrEmpty()) {
            DefaultPhoneSlots.fullPhoneSlots
        } else {
            val normalizedTemplate = mask.replace(
                PhoneNumberFormatter.HASH.toString(),
                PhoneNumberFormatter.UNDERSCORE.toString()
            )

            // For a non-empty template, the slots come from parsing the normalized template with a
            // new PhoneSlotParser.
            PhoneSlotParser().parse(normalizedTemplate)
        }

        // Each call installs a new formatter on the field. showProfilePhoneInput guards against
        // repeat calls with phoneMaskApplied.
        InputFormatter(MaskedText.fromSlots(slots)).installOn(editText)
    }

    private fun applySmallDevTextSizes() {
        if (!ScreenUtils.isSmallDevice()) return

        // The size is read in pixels, which is why setTextSize below uses COMPLEX_UNIT_PX. This
        // runs each time the check code transition ends, and it sets the same values each time.
        val smallDevTextSize = context.resources
            .getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)

        button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button6.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button7.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button8.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)
        button9.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDevTextSize)

        applySmallDevUnderline(codeInputUnderline0)
        applySmallDevUnderline(codeInputUnderline1)
        applySmallDevUnderline(codeInputUnderline2)
        applySmallDevUnderline(codeInputUnderline3)

        applySmallMarginTop(codeInput0)
        applySmallMarginTop(codeInput1)
        applySmallMarginTop(codeInput2)
        applySmallMarginTop(codeInput3)

        // After the keys, underlines and digit margins, the last step clears the next request
        // button's top margin, which also asks the root layout to lay out again.
        resetNextRequestMargin()
    }

    private fun setProgressConstraints(constraintSet: ConstraintSet, anchorId: Int) {
        // The same four edges of the progress bar are tied to the same four edges of the anchor,
        // with MARGIN 0. ConstraintLayout then centres the bar on the anchor, using the default
        // bias of 0.5.
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.START,
            anchorId,
            ConstraintSet.START,
            MARGIN
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.TOP,
            anchorId,
            ConstraintSet.TOP,
            MARGIN
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.END,
            anchorId,
            ConstraintSet.END,
            MARGIN
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.BOTTOM,
            anchorId,
            ConstraintSet.BOTTOM,
            MARGIN
        )
    }

    // Blinks the code error text until it has been toggled five times, then hides it
    private fun animateCodeInputError() {
        // Each pass fades toward the alpha picked by codeErrorVisible, and the end listener starts
        // the next pass. setCodeErrorState resets the counter to 0 and the flag to false, so five
        // passes run (counts 0 to 4) with target alphas 0, 1, 0, 1, 0. At count 5 the recursion
        // stops and the text is set INVISIBLE.
        if (codeErrorCount <= 4) {
            // Each pass takes ANIMATION_DURATION_SHORT, 150 ms, so the five passes last about 750
            // ms before the label goes INVISIBLE.
            codeInputError.animate()
                .alpha(if (codeErrorVisible) 1f else 0f)
                .setDuration(ANIMATION_DURATION_SHORT)
                .setInterpolator(AccelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        codeErrorVisible = !codeErrorVisible
                        codeErrorCount++
                        animateCodeInputError()
                    }
                }).start()
        } else {
            codeInputError.visibility = View.INVISIBLE
        }
    }

    private fun showInputInfoState() {
        // Leaving the code screen drops any typed code. The code, the keypad, the profile widgets
        // and the update button all fade out at once, before the branch below picks the order for
        // showing the input fields.
        clearCodeInputs()
        ViewTransitions.fadeVisibility(mailConfirmedButton, false, null)
        ViewTransitions.fadeVisibility(codeInputHeader, false, null)
        ViewTransitions.fadeVisibility(actionInProgress, false, null)
        ViewTransitions.fadeVisibility(button0, false, null)
        ViewTransitions.fadeVisibility(button1, false, null)
        ViewTransitions.fadeVisibility(button2, false, null)
        ViewTransitions.fadeVisibility(button3, false, null)
        ViewTransitions.fadeVisibility(button4, false, null)
        ViewTransitions.fadeVisibility(button5, false, null)
        ViewTransitions.fadeVisibility(button6, false, null)
        ViewTransitions.fadeVisibility(button7, false, null)
        ViewTransitions.fadeVisibility(button8, false, null)
        ViewTransitions.fadeVisibility(button9, false, null)
        ViewTransitions.fadeVisibility(buttonEnter, false, null)
        ViewTransitions.fadeVisibility(buttonBackSpace, false, null)
        ViewTransitions.fadeVisibility(codeInput0, false, null)
        ViewTransitions.fadeVisibility(codeInput1, false, null)
        ViewTransitions.fadeVisibility(codeInput2, false, null)
        ViewTransitions.fadeVisibility(codeInput3, false, null)
        ViewTransitions.fadeVisibility(codeInputError, false, null)
        ViewTransitions.fadeVisibility(nextRequestButton, false, null)
        // toggleVisibility is used here with INVISIBLE rather than a fade. An INVISIBLE view still
        // takes up its space in the layout.
        ViewTransitions.toggleVisibility(codeNextRequest, false, View.INVISIBLE, null)
        ViewTransitions.fadeVisibility(profileImage, false, null)
        ViewTransitions.fadeVisibility(ratingView, false, null)
        ViewTransitions.fadeVisibility(shadowView, false, null)
        ViewTransitions.fadeVisibility(nameImageView, false, null)
        ViewTransitions.fadeVisibility(phoneImageView, false, null)
        ViewTransitions.fadeVisibility(mailImageView, false, null)
        ViewTransitions.fadeVisibility(bDayImageView, false, null)
        ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(updateProfile, false, null)

        // The branch order matters. If the mail confirmed title is visible, the mail widgets must
        // finish fading before the input fields appear. If instead the code underlines are
        // visible, the fade of the last underline gates the input fields. Otherwise everything
        // switches at once.
        when {
            mailConfirmedTitle.visibility == View.VISIBLE -> {
                ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline3, false, null)
                ViewTransitions.fadeVisibility(mailConfirmed, false, null)
                // The input fields fade in only from this end listener, after the title is gone,
                // so the two groups never show together.
                ViewTransitions.fadeVisibility(mailConfirmedTitle, false, EndListener {
                    ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, true, null)
                    ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, true, null)

                    // The mail field container follows the visibility that showMailInput set on
                    // mailTextInput, so a disabled mail field stays hidden when this screen
                    // returns.
                    when {
                        mailTextInput.visibility == View.VISIBLE -> {
                            ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, true, null)
                        }

                        else -> ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
                    }

                    ViewTransitions.fadeVisibility(startAuthButton, true, null)
                    ViewTransitions.fadeVisibility(acceptCheckBox, true, null)
                    ViewTransitions.fadeVisibility(webViewFrame, true, null)
                })
            }

            codeInputUnderline0.visibility == View.VISIBLE -> {
                ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
                // The fourth underline's fade carries the end listener. The input group starts
                // once that fade completes.
                ViewTransitions.fadeVisibility(codeInputUnderline3, false, EndListener {
                    ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, true, null)
                    ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, true, null)

                    when {
                        mailTextInput.visibility == View.VISIBLE -> {
                            ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, true, null)
                        }

                        else -> ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
                    }

                    ViewTransitions.fadeVisibility(startAuthButton, true, null)
                    ViewTransitions.fadeVisibility(acceptCheckBox, true, null)
                    ViewTransitions.fadeVisibility(webViewFrame, true, null)
                })
            }

            else -> {
                // With no visible group to wait for, the input fields fade in at once and the
                // underlines fade out next to them.
                ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, true, null)
                ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, true, null)

                when {
                    mailTextInput.visibility == View.VISIBLE -> {
                        ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, true, null)
                    }

                    else -> ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
                }

                ViewTransitions.fadeVisibility(startAuthButton, true, null)
                ViewTransitions.fadeVisibility(acceptCheckBox, true, null)
                ViewTransitions.fadeVisibility(webViewFrame, true, null)
                ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline3, false, null)
            }
        }
    }

    private fun showCheckCodeState() {
        // Unlike the other transitions, this one does not call clearCodeInputs, so a code set
        // through setConfirmationCode before the switch stays on screen.
        ViewTransitions.fadeVisibility(actionInProgress, false, null)
        ViewTransitions.fadeVisibility(profileImage, false, null)
        ViewTransitions.fadeVisibility(ratingView, false, null)
        ViewTransitions.fadeVisibility(shadowView, false, null)
        ViewTransitions.fadeVisibility(mailConfirmedTitle, false, null)
        ViewTransitions.fadeVisibility(nameImageView, false, null)
        ViewTransitions.fadeVisibility(phoneImageView, false, null)
        ViewTransitions.fadeVisibility(mailImageView, false, null)
        ViewTransitions.fadeVisibility(bDayImageView, false, null)
        ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(updateProfile, false, null)
        ViewTransitions.fadeVisibility(webViewFrame, false, null)
        ViewTransitions.fadeVisibility(mailConfirmedButton, false, null)
        ViewTransitions.fadeVisibility(startAuthButton, false, null)
        ViewTransitions.fadeVisibility(acceptCheckBox, false, null)
        // Only the fade of the mail image carries an end listener. The code widgets appear once it
        // finishes, after the input and profile widgets began fading out.
        ViewTransitions.fadeVisibility(mailConfirmed, false, EndListener {
            ViewTransitions.fadeVisibility(codeInputHeader, true, null)
            ViewTransitions.fadeVisibility(codeInput0, true, null)
            ViewTransitions.fadeVisibility(codeInput1, true, null)
            ViewTransitions.fadeVisibility(codeInput2, true, null)
            ViewTransitions.fadeVisibility(codeInput3, true, null)
            // The error label, the next request button and the countdown start INVISIBLE and keep
            // their layout space. setCodeErrorState, setNextRequestProgressState and
            // setTimeToNextRequest reveal them later.
            ViewTransitions.toggleVisibility(codeInputError, false, View.INVISIBLE, null)
            ViewTransitions.fadeVisibility(codeInputUnderline0, true, null)
            ViewTransitions.fadeVisibility(codeInputUnderline1, true, null)
            ViewTransitions.fadeVisibility(codeInputUnderline2, true, null)
            ViewTransitions.fadeVisibility(codeInputUnderline3, true, null)
            ViewTransitions.toggleVisibility(nextRequestButton, false, View.INVISIBLE, null)
            ViewTransitions.toggleVisibility(codeNextRequest, false, View.INVISIBLE, null)
            ViewTransitions.fadeVisibility(keyboardShadowView, true, null)
            ViewTransitions.fadeVisibility(button0, true, null)
            ViewTransitions.fadeVisibility(button1, true, null)
            ViewTransitions.fadeVisibility(button2, true, null)
            ViewTransitions.fadeVisibility(button3, true, null)
            ViewTransitions.fadeVisibility(button4, true, null)
            ViewTransitions.fadeVisibility(button5, true, null)
            ViewTransitions.fadeVisibility(button6, true, null)
            ViewTransitions.fadeVisibility(button7, true, null)
            ViewTransitions.fadeVisibility(button8, true, null)
            ViewTransitions.fadeVisibility(button9, true, null)
            ViewTransitions.fadeVisibility(buttonEnter, true, null)
            // The small-device sizes and margins are applied only after the last keypad key has
            // faded in, so they are changed while the keys are already laid out.
            ViewTransitions.fadeVisibility(buttonBackSpace, true, EndListener {
                applySmallDevTextSizes()
            })
        })
    }

    private fun showCheckMailState() {
        // Any typed code is dropped and the keyboard is hidden before the mail check widgets
        // appear.
        clearCodeInputs()
        hideInputKeyboard()
        ViewTransitions.fadeVisibility(actionInProgress, false, null)
        ViewTransitions.fadeVisibility(profileImage, false, null)
        ViewTransitions.fadeVisibility(ratingView, false, null)
        ViewTransitions.fadeVisibility(shadowView, false, null)
        ViewTransitions.fadeVisibility(nameImageView, false, null)
        ViewTransitions.fadeVisibility(phoneImageView, false, null)
        ViewTransitions.fadeVisibility(mailImageView, false, null)
        ViewTransitions.fadeVisibility(bDayImageView, false, null)
        ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(startAuthButton, false, null)
        ViewTransitions.fadeVisibility(acceptCheckBox, false, null)
        ViewTransitions.fadeVisibility(webViewFrame, false, null)
        ViewTransitions.fadeVisibility(button0, false, null)
        ViewTransitions.fadeVisibility(button1, false, null)
        ViewTransitions.fadeVisibility(button2, false, null)
        ViewTransitions.fadeVisibility(button3, false, null)
        ViewTransitions.fadeVisibility(button4, false, null)
        ViewTransitions.fadeVisibility(button5, false, null)
        ViewTransitions.fadeVisibility(button6, false, null)
        ViewTransitions.fadeVisibility(button7, false, null)
        ViewTransitions.fadeVisibility(button8, false, null)
        ViewTransitions.fadeVisibility(button9, false, null)
        ViewTransitions.fadeVisibility(buttonEnter, false, null)
        ViewTransitions.fadeVisibility(buttonBackSpace, false, null)
        ViewTransitions.fadeVisibility(codeInput0, false, null)
        ViewTransitions.fadeVisibility(codeInput1, false, null)
        ViewTransitions.fadeVisibility(codeInput2, false, null)
        ViewTransitions.fadeVisibility(codeInputError, false, null)
        ViewTransitions.fadeVisibility(nextRequestButton, false, null)
        ViewTransitions.fadeVisibility(codeNextRequest, false, null)
        ViewTransitions.fadeVisibility(updateProfile, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline3, false, null)
        // The mail title and button appear only after the mail image has finished fading out. This
        // state never shows the image itself.
        ViewTransitions.fadeVisibility(mailConfirmed, false, EndListener {
            showMailConfirmedHeader()
        })
    }

    private fun showMailConfirmedState() {
        // This is the same hiding sequence as CHECK_MAIL, but the end listener also fades the
        // animated mail image back in.
        clearCodeInputs()
        hideInputKeyboard()
        ViewTransitions.fadeVisibility(actionInProgress, false, null)
        ViewTransitions.fadeVisibility(profileImage, false, null)
        ViewTransitions.fadeVisibility(ratingView, false, null)
        ViewTransitions.fadeVisibility(shadowView, false, null)
        ViewTransitions.fadeVisibility(nameImageView, false, null)
        ViewTransitions.fadeVisibility(phoneImageView, false, null)
        ViewTransitions.fadeVisibility(mailImageView, false, null)
        ViewTransitions.fadeVisibility(bDayImageView, false, null)
        ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(nameTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(mailTextInput.parent.parent as View, false, null)
        ViewTransitions.fadeVisibility(startAuthButton, false, null)
        ViewTransitions.fadeVisibility(acceptCheckBox, false, null)
        ViewTransitions.fadeVisibility(webViewFrame, false, null)
        ViewTransitions.fadeVisibility(button0, false, null)
        ViewTransitions.fadeVisibility(button1, false, null)
        ViewTransitions.fadeVisibility(button2, false, null)
        ViewTransitions.fadeVisibility(button3, false, null)
        ViewTransitions.fadeVisibility(button4, false, null)
        ViewTransitions.fadeVisibility(button5, false, null)
        ViewTransitions.fadeVisibility(button6, false, null)
        ViewTransitions.fadeVisibility(button7, false, null)
        ViewTransitions.fadeVisibility(button8, false, null)
        ViewTransitions.fadeVisibility(button9, false, null)
        ViewTransitions.fadeVisibility(buttonEnter, false, null)
        ViewTransitions.fadeVisibility(buttonBackSpace, false, null)
        ViewTransitions.fadeVisibility(codeInput0, false, null)
        ViewTransitions.fadeVisibility(codeInput1, false, null)
        ViewTransitions.fadeVisibility(codeInput2, false, null)
        ViewTransitions.fadeVisibility(codeInputError, false, null)
        ViewTransitions.fadeVisibility(nextRequestButton, false, null)
        ViewTransitions.fadeVisibility(codeNextRequest, false, null)
        ViewTransitions.fadeVisibility(updateProfile, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
        ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
        // The fade of the fourth underline gates the sequence: header first, then the mail image.
        // Once the image is visible, its drawable is started if it is Animatable.
        ViewTransitions.fadeVisibility(codeInputUnderline3, false, EndListener {
            showMailConfirmedHeader()

            ViewTransitions.fadeVisibility(mailConfirmed, true, EndListener {
                if (mailConfirmed.drawable is Animatable) {
                    (mailConfirmed.drawable as Animatable).start()
                }
            })
        })

        // This delayed hide runs MAIL_CONFIRMED_ANIMATION_TIMEOUT (200 ms) later, whatever the
        // state of the fades. The direct parent of the profile name field becomes GONE right away,
        // which is why showProfileState fades that parent back in.
        nameImageView.postDelayed({ hideNameIcon() }, MAIL_CONFIRMED_ANIMATION_TIMEOUT)
        (profileNameTextInput.parent as View).visibility = View.GONE
    }

    private fun showProfileState() {
        // A visible code header means the code screen is being left. Its widgets fade out first,
        // and the profile widgets appear only in the end listener of the keyboard shadow fade.
        when {
            codeInputHeader.visibility == View.VISIBLE -> {
                ViewTransitions.fadeVisibility(codeInputHeader, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline0, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline1, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline2, false, null)
                ViewTransitions.fadeVisibility(codeInputUnderline3, false, null)
                ViewTransitions.fadeVisibility(codeInput0, false, null)
                ViewTransitions.fadeVisibility(codeInput1, false, null)
                ViewTransitions.fadeVisibility(codeInput2, false, null)
                ViewTransitions.fadeVisibility(codeInput3, false, null)
                ViewTransitions.fadeVisibility(button0, false, null)
                ViewTransitions.fadeVisibility(button1, false, null)
                ViewTransitions.fadeVisibility(button2, false, null)
                ViewTransitions.fadeVisibility(button3, false, null)
                ViewTransitions.fadeVisibility(button4, false, null)
                ViewTransitions.fadeVisibility(button5, false, null)
                ViewTransitions.fadeVisibility(button6, false, null)
                ViewTransitions.fadeVisibility(button7, false, null)
                ViewTransitions.fadeVisibility(button8, false, null)
                ViewTransitions.fadeVisibility(button9, false, null)
                ViewTransitions.fadeVisibility(buttonEnter, false, null)
                ViewTransitions.fadeVisibility(buttonBackSpace, false, null)
                ViewTransitions.fadeVisibility(codeNextRequest, false, null)
                ViewTransitions.fadeVisibility(nextRequestButton, false, null)
                ViewTransitions.fadeVisibility(mailConfirmed, false, null)
                ViewTransitions.fadeVisibility(mailConfirmedTitle, false, null)
                ViewTransitions.fadeVisibility(mailConfirmedButton, false, null)
                ViewTransitions.fadeVisibility(keyboardShadowView, false, EndListener {
                    ViewTransitions.fadeVisibility(actionInProgress, false, null)
                    ViewTransitions.fadeVisibility(profileImage, true, null)
                    ViewTransitions.fadeVisibility(ratingView, true, null)
                    ViewTransitions.fadeVisibility(shadowView, true, null)
                    ViewTransitions.fadeVisibility(nameImageView, true, null)
                    ViewTransitions.fadeVisibility(phoneImageView, true, null)

                    // The visibility of each profile EditText records whether the field is
                    // enabled, as set by showProfileMailInput, showBirthdayInput and
                    // showProfileNameInput. Disabled fields are not faded in.
                    if (profileMailTextInput.visibility != View.GONE) {
                        ViewTransitions.fadeVisibility(mailImageView, true, null)
                    }

                    if (profileBDayTextInput.visibility != View.GONE) {
                        ViewTransitions.fadeVisibility(bDayImageView, true, null)
                    }

                    ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, true, null)

                    if (profileNameTextInput.visibility != View.GONE) {
                        ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, true, null)
                        // Both the grandparent and the direct parent are faded in, because
                        // showMailConfirmedState set the direct parent GONE.
                        ViewTransitions.fadeVisibility(profileNameTextInput.parent as View, true, null)
                    }

                    if (profileMailTextInput.visibility != View.GONE) {
                        ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, true, null)
                    }

                    if (profileBDayTextInput.visibility != View.GONE) {
                        // The name margin is reset after the birthday fade ends, or right away
                        // when the birthday field is disabled, so it is reset in either case.
                        ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, true, EndListener {
                            resetProfileNameMargin()
                        })
                    } else {
                        resetProfileNameMargin()
                    }
                })
            }

            else -> {
                ViewTransitions.fadeVisibility(actionInProgress, false, null)
                // Coming from any state other than code entry, the profile widgets fade in at
                // once. Each optional field fades in or out according to its enabled flag.
                ViewTransitions.fadeVisibility(profileImage, true, null)
                ViewTransitions.fadeVisibility(ratingView, true, null)
                ViewTransitions.fadeVisibility(shadowView, true, null)
                ViewTransitions.fadeVisibility(nameImageView, true, null)
                ViewTransitions.fadeVisibility(phoneImageView, true, null)
                ViewTransitions.fadeVisibility(profilePhoneTextInput.parent.parent as View, true, null)

                if (profileNameTextInput.visibility != View.GONE) {
                    ViewTransitions.fadeVisibility(nameImageView, true, null)
                    ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, true, null)
                    ViewTransitions.fadeVisibility(profileNameTextInput.parent as View, true, null)
                } else {
                    ViewTransitions.fadeVisibility(nameImageView, false, null)
                    ViewTransitions.fadeVisibility(profileNameTextInput.parent.parent as View, false, null)
                    ViewTransitions.fadeVisibility(profileNameTextInput.parent as View, false, null)
                }

                if (profileMailTextInput.visibility != View.GONE) {
                    ViewTransitions.fadeVisibility(mailImageView, true, null)
                    ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, true, null)
                } else {
                    ViewTransitions.fadeVisibility(mailImageView, false, null)
                    ViewTransitions.fadeVisibility(profileMailTextInput.parent.parent as View, false, null)
                }

                if (profileBDayTextInput.visibility != View.GONE) {
                    ViewTransitions.fadeVisibility(bDayImageView, true, null)
                    ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, true, null)
                } else {
                    ViewTransitions.fadeVisibility(bDayImageView, false, null)
                    ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, false, null)
                }

                if (profileBDayTextInput.visibility != View.GONE) {
                    ViewTransitions.fadeVisibility(profileBDayTextInput.parent.parent as View, true, EndListener {
                        resetProfileNameMargin()
                    })
                } else {
                    resetProfileNameMargin()
                }

                // The mail state widgets are hidden last, in case this follows MAIL_CONFIRMED.
                ViewTransitions.fadeVisibility(mailConfirmed, false, null)
                ViewTransitions.fadeVisibility(mailConfirmedTitle, false, null)
                ViewTransitions.fadeVisibility(mailConfirmedButton, false, null)
            }
        }
    }

    private fun showMailConfirmedHeader() {
        ViewTransitions.fadeVisibility(mailConfirmedTitle, true, null)
        ViewTransitions.fadeVisibility(mailConfirmedButton, true, null)
    }

    private fun hideNameIcon() {
        nameImageView.visibility = View.GONE
    }

    /**
     * Clears the code and all four digit views. The enabled state of the enter button is left as
     * it is.
     */
    private fun clearCodeInputs() {
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    private fun setProgressAnchor(mode: ProgressBarMode) {
        // The root's current constraints are cloned, only the progress bar's connections change,
        // and the result is applied back. So all other constraints in the layout are kept.
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootLayout)

        when (mode) {
            ProgressBarMode.NEXT_REQUEST -> setProgressConstraints(constraintSet, R.id.auth_view_end_auth)
            ProgressBarMode.MAIL_CONFIRMED -> setProgressConstraints(constraintSet, R.id.auth_view_mail_confirmed_button)
            ProgressBarMode.START_AUTH -> setProgressConstraints(constraintSet, R.id.auth_view_start_auth)
            ProgressBarMode.PROFILE_UPDATE -> setProgressConstraints(constraintSet, R.id.auth_view_update_profile)
            // NONE and CLIENT_INFO centre the bar on the whole root instead of on a button.
            ProgressBarMode.NONE, ProgressBarMode.CLIENT_INFO ->
                setProgressConstraints(constraintSet, R.id.root)
        }

        constraintSet.applyTo(rootLayout)
        rootLayout.requestLayout()
    }

    private fun getActionIcon(): Drawable = BitmapUtils.getTwoColorDrawable(
        R.drawable.ic_remove_user_data,
        R.color.order_history_header_text_color,
        R.color.order_history_text_color
    )

    private fun showPrivacyPolicyLoadError() {
        val activity = context
        // The error only goes somewhere when the context implements AuthPresenterListener.
        // Otherwise nothing is reported.
        if (activity is AuthPresenter.AuthPresenterListener) {
            activity.onAuthStepChanged(R.string.auth_view_privacy_policy_load_error)
        }
    }

    override fun showNameInput(name: String?, enabled: Boolean, validator: Function1<String, Unit>) {
        // The name field's grandparent must be a TextInputLayout, or this cast throws.
        val parent = nameTextInput.parent.parent as TextInputLayout

        when {
            // When the field is disabled, both the container and the field itself are set GONE. No
            // text, hint or watcher is applied.
            enabled.not() -> {
                parent.visibility = View.GONE
                nameTextInput.visibility = View.GONE
            }

            else -> {
                parent.visibility = View.VISIBLE
                nameTextInput.visibility = View.VISIBLE
                parent.hint = context.getString(R.string.auth_view_name_hint)
                // The text is set before this call's watcher is added, so the first value does not
                // reach this validator. Each call adds one more watcher.
                nameTextInput.setText(name)
                addValidatingWatcher(nameTextInput, validator)
            }
        }
    }

    override fun showPhoneInput(
        phone: String?,
        imeOptions: Int,
        maskTemplate: String,
        validator: (String) -> Unit,
        prefix: String
    ) {
        val parent = phoneTextInput.parent.parent as TextInputLayout

        parent.hint = context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.imeOptions = imeOptions
        // When the field gains focus while empty, the prefix is inserted. It is not inserted on
        // losing focus, or when the field already has text.
        phoneTextInput.setOnFocusChangeListener { _, hasFocus ->
            val value = phoneTextInput.text ?: return@setOnFocusChangeListener
            if (value.isNotEmpty() || hasFocus == false) return@setOnFocusChangeListener
            phoneTextInput.setText(prefix)
        }
        // The mask is installed before the text is set, so the initial phone number goes through
        // the formatter. The validator is added last, so it only sees later edits. Each call
        // installs another mask formatter and adds another watcher.
        applyPhoneMask(phoneTextInput, maskTemplate)
        phoneTextInput.setText(phone)
        addValidatingWatcher(phoneTextInput, validator)
    }

    override fun showProfileMailInput(mail: String?, enabled: Boolean, validator: Function1<String, Unit>) {
        val parent = profileMailTextInput.parent.parent as TextInputLayout

        parent.hint = context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(mail)
        // Only the EditText's visibility is toggled here, not its container. showProfileState
        // reads this flag to decide whether to fade the container in.
        profileMailTextInput.visibility = if (enabled) View.VISIBLE else View.GONE

        addValidatingWatcher(profileMailTextInput, validator)
    }

    override fun showMailInput(mail: String?, enabled: Boolean, validator: Function1<String, Unit>) {
        val parent = mailTextInput.parent.parent as TextInputLayout

        parent.hint = context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(mail)
        // showInputInfoState reads this visibility to decide whether to fade in the mail field's
        // container, so a disabled mail field stays hidden.
        mailTextInput.visibility = if (enabled) View.VISIBLE else View.GONE

        addValidatingWatcher(mailTextInput, validator)
    }

    override fun showProfilePhoneInput(
        phone: String?,
        imeOptions: Int,
        maskTemplate: String,
        validator: (String) -> Unit
    ) {
        val parent = profilePhoneTextInput.parent.parent as TextInputLayout

        parent.hint = context.getString(R.string.auth_view_phone_hint)
        profilePhoneTextInput.imeOptions = imeOptions

        // The mask and the watcher are added only on the first call. Later calls update only the
        // hint, the IME options and the text.
        if (!phoneMaskApplied) {
            applyPhoneMask(profilePhoneTextInput, maskTemplate)
        }

        profilePhoneTextInput.setText(phone)

        if (!phoneMaskApplied) {
            phoneMaskApplied = true
            addValidatingWatcher(profilePhoneTextInput, validator)
        }
    }

    override fun setRatingText(rating: String?) {
        when {
            // A non-empty rating shows its text with the rating icon at the start.
            rating.isNullOrEmpty().not() -> {
                ratingView.visibility = View.VISIBLE
                ratingView.text = rating
                ratingView.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(R.drawable.icon_rating_empty), null, null, null)
            }

            else -> {
                // A missing rating hides the view with INVISIBLE, so it keeps its space, and
                // clears both its text and its icon.
                ratingView.visibility = View.INVISIBLE
                ratingView.text = null
                ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }
    }

    override fun showBirthdayInput(birthday: String?, enabled: Boolean, clickHandler: () -> Unit) {
        val input = profileBDayTextInput

        // The EditText's visibility stands for the enabled flag that showProfileState reads.
        input.visibility = if (enabled) View.VISIBLE else View.GONE

        val parent = profileBDayTextInput.parent.parent as TextInputLayout
        parent.hint = context.getString(R.string.auth_view_b_day_hint)

        profileBDayTextInput.setText(birthday)
        // The field never opens the soft keyboard. A touch calls clickHandler, so the caller can
        // offer its own date input.
        profileBDayTextInput.showSoftInputOnFocus = false
        profileBDayTextInput.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // clickHandler runs only on ACTION_DOWN, so a single tap calls it once. The
                // keyboard is hidden on every touch event.
                clickHandler()
            }
            hideKeyboard(profileBDayTextInput)
            view.performClick()
        }

        // An empty birthday gets the larger bottom padding, normal_margin, and a filled one gets
        // smallest_margin. The profile mail field uses the same pattern on losing focus.
        val paddingValue = when {
            birthday.isNullOrEmpty() -> R.dimen.normal_margin
            else -> R.dimen.smallest_margin
        }
        profileBDayTextInput.setPadding(
            profileBDayTextInput.paddingLeft, profileBDayTextInput.compoundPaddingTop,
            profileBDayTextInput.paddingRight, resources.getDimension(paddingValue).toInt()
        )
    }

    /**
     * Callers subscribe here to receive each code when its fourth digit is typed.
     */
    override fun getCodeSubject(): PublishSubject<String> = inputSubject

    override fun showInfo(text: String) {
        // A snackbar still on screen is dismissed first, so messages replace each other instead of
        // stacking.
        snackbar?.takeIf { it.isShown }
            ?.let { it.dismiss() }

        // The new snackbar lasts LENGTH_SHORT. Its action button dismisses it early.
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
            .setAction(R.string.app_error_dialog_btn) {
                snackbar?.dismiss()
            }

        snackbar?.show()
    }

    override fun showStateViews() {
        // Dispatches on the current displayState. The transitions read the visibility of widgets
        // to choose their order, so the result depends on what the previous state left on screen.
        when (displayState) {
            DisplayState.INPUT_INFO -> showInputInfoState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
        }
    }

    override fun setupPrivacyCheckBox(validator: (Boolean) -> Unit) {
        // The checked-change listener passes each new checked value to the validator, including
        // changes made from code such as the one in onPageError.
        acceptCheckBox.text = context.getText(R.string.privacy_policy_title)
        acceptCheckBox.setOnCheckedChangeListener { _, isChecked -> validator(isChecked) }
    }

    override fun setupEnterButton(clickHandler: (String) -> Unit, image: Drawable) {
        buttonEnter.setImageDrawable(image)
        // Enter starts disabled. appendCodeDigit and deleteLastCodeDigit enable it only at four
        // digits.
        buttonEnter.isEnabled = false
        // The handler gets the current code, or an empty string when it is null.
        buttonEnter.setOnClickListener { clickHandler(code ?: "") }
    }

    override fun setMailConfirmedTitle(title: String?) {
        mailConfirmedTitle.text = title
    }

    override fun showCodeScreen() {
        outputReady = true
    }

    override fun hideKeyboard() {
        profileReady = true
    }

    override fun showPrivacyPolicy() {
        val fragment = WebFragment()
        // This view implements WebCallback and is handed to the fragment. The page result comes
        // back through onPageLoaded or onPageError below.
        fragment.configureSource(this)

        val activity = context
        // The fragment is placed only when the context is an AppCompatActivity. commit schedules
        // the replace for later rather than running it right away.
        if (activity is AppCompatActivity) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.auth_view_privacy_content, fragment)
            transaction.commit()
        }
    }

    override fun showDefaultProfileImage() {
        // The default avatar is a tinted drawable with the larger extra_medium_margin padding,
        // like the isUserInfo case of showProfileDrawable.
        val drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_profile_default, R.color.accent)
        val padding = resources.getDimension(R.dimen.extra_medium_margin).toInt()

        profileImage.setPaddingRelative(padding, padding, padding, padding)
        profileImage.setImageDrawable(drawable)
    }

    override fun setStartAuthProgressState(enabled: Boolean) {
        // Here enabled means work is in progress. The button turns INVISIBLE and disabled while it
        // runs, and VISIBLE and enabled again when it ends.
        hideInputKeyboard()

        if (enabled) {
            startAuthButton.visibility = View.INVISIBLE
            startAuthButton.isEnabled = false
        } else {
            startAuthButton.visibility = View.VISIBLE
            startAuthButton.isEnabled = true
        }
    }

    override fun setNextRequestProgressState(enabled: Boolean) {
        // The enabled flag is applied directly. Passing false disables the button but leaves its
        // visibility as it is.
        nextRequestButton.isEnabled = enabled
        // Enabled once the countdown is over, the button shows
        if (enabled) nextRequestButton.visibility = View.VISIBLE
    }

    override fun setMailConfirmedButtonState(enabled: Boolean) {
        mailConfirmedButton.isEnabled = enabled
    }

    override fun setProfileUpdateProgressState(enabled: Boolean) {
        // Here too, enabled means an update is in progress.
        hideInputKeyboard()

        if (enabled) {
            updateProfileVisible = false
            updateProfile.visibility = View.INVISIBLE
            // The enabled state is saved before the button is disabled. For example, an enabled
            // button becomes disabled while the update runs, and when it ends the saved true
            // enables it again.
            updateProfileWasEnabled = updateProfile.isEnabled
        } else {
            updateProfileVisible = true
            updateProfile.visibility = View.VISIBLE
        }
        // After progress ends, the button gets back the state saved when progress began. It is
        // false if progress never started.
        updateProfile.isEnabled = if (enabled) false else updateProfileWasEnabled
    }

    override fun setUpdateProfileButtonState(enabled: Boolean) {
        updateProfile.isEnabled = enabled
    }

    override fun setCodeInputButtonsState(enabled: Boolean) {
        // Turns the digit keys and backspace on or off together.
        button0.isEnabled = enabled
        button1.isEnabled = enabled
        button2.isEnabled = enabled
        button3.isEnabled = enabled
        button4.isEnabled = enabled
        button5.isEnabled = enabled
        button6.isEnabled = enabled
        button7.isEnabled = enabled
        button8.isEnabled = enabled
        button9.isEnabled = enabled
        buttonBackSpace.isEnabled = enabled

        // Disabling also disables enter. Enabling leaves enter as it was, since the code length
        // controls it.
        if (!enabled) {
            buttonEnter.isEnabled = false
        }

        // Backspace and enter are dimmed to 0.65 alpha while input is disabled.
        buttonBackSpace.alpha = if (enabled) 1.0f else 0.65f
        buttonEnter.alpha = if (!enabled) 0.65f else 1.0f
    }

    override fun setConfirmationCode(confirmationCode: String?) {
        // Sets the code directly and redraws the digits. It emits nothing on inputSubject and
        // leaves enter's enabled state as it is.
        code = confirmationCode
        updateCodeDigits()
    }

    override fun setTimeToNextRequest(text: String?) {
        // The countdown shows only in CHECK_CODE. Null or empty text hides it with INVISIBLE, and
        // in other states it becomes GONE.
        if (displayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = text

            val nextRequestType = when {
                text.isNullOrEmpty() -> View.INVISIBLE
                else -> View.VISIBLE
            }

            codeNextRequest.visibility = nextRequestType
        } else {
            codeNextRequest.visibility = View.GONE
        }
    }

    override fun setCodeSendMessage(message: String?) {
        codeInputHeader.text = message

        // Only null hides the header. An empty string still leaves it VISIBLE.
        val messageType = when {
            message == null -> View.INVISIBLE
            else -> View.VISIBLE
        }

        codeInputHeader.visibility = messageType
    }

    override fun setCodeErrorState(enabled: Boolean, nextRequestEnabled: Boolean) {
        // The error is only handled in CHECK_CODE. In any other state the call just sets the next
        // request button GONE.
        if (displayState == DisplayState.CHECK_CODE) {
            if (enabled) {
                // The blink starts from alpha 0 with the direction flag false and the counter at
                // 0, so a new error restarts the full five-pass sequence.
                codeErrorVisible = false
                codeErrorCount = 0
                codeInputError.alpha = 0f
                codeInputError.visibility = View.VISIBLE

                animateCodeInputError()

                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = nextRequestEnabled
                return
            }

            // Clearing the error hides the label and leaves the next request button as it is.
            codeInputError.visibility = View.INVISIBLE
        } else {
            nextRequestButton.visibility = View.GONE
        }
    }

    override fun hideInputKeyboard() {
        // The first focused input field, checked in the order name, phone, mail, is passed to
        // hideKeyboard. With no focus among them, this view itself is passed.
        when  {
            nameTextInput.hasFocus() -> hideKeyboard(nameTextInput)
            phoneTextInput.hasFocus() -> hideKeyboard(phoneTextInput)
            mailTextInput.hasFocus() -> hideKeyboard(mailTextInput)
            else -> hideKeyboard(this)
        }
    }

    override fun showTopBar(
        topBarView: TopBarView,
        titleRes: Int,
        backAllowed: Boolean,
        clickAction: Action?
    ) {
        // The top bar is stored so that setTopBarTitle can change its title later.
        topBar = topBarView

        topBarView.setShouldShowTitle(true)

        // A titleRes of 0 leaves the bar's current title in place.
        if (titleRes != 0) {
            topBarView.setTitle(topBarView.context.getString(titleRes))
        }

        topBarView.setTitleSingleLine()

        // Both the bar background and the back button background use the white theme.
        val color = ThemeColor.WHITE

        topBarView.setBackgroundType(color)
        topBarView.setBackBackgroundType(color)
        // The click listener is always installed. With a null clickAction, clicks do nothing.
        topBarView.setClickListener { clickAction?.call() }
        topBarView.setBackButtonFlags(backAllowed, false)
        topBarView.updateViews()
    }

    override fun setTopBarTitle(title: String) {
        // Does nothing until showTopBar has stored a bar.
        topBar?.let {
            it.setTitle(title)
            it.updateViews()
        }
    }

    override fun setStartAuthButtonEnabled(enabled: Boolean) {
        startAuthButton.isEnabled = enabled
    }

    /**
     * Does nothing.
     */
    override fun resetContent() = Unit

    override fun setupStartAuthButton(textRes: Int, clickHandler: () -> Unit) {
        startAuthButton.setText(textRes)
        startAuthButton.setOnClickListener { clickHandler() }
    }

    override fun showProfileNameInput(
        name: String?,
        enabled: Boolean,
        validator: (String) -> Unit
    ) {
        val parent = profileNameTextInput.parent.parent as TextInputLayout

        when {
            // When the field is disabled, its icon, container and EditText all become GONE. The
            // EditText's visibility is the flag that showProfileState reads.
            !enabled -> {
                parent.visibility = View.GONE
                profileNameTextInput.visibility = View.GONE
                nameImageView.visibility = View.GONE
            }

            else -> {
                nameImageView.visibility = View.VISIBLE
                parent.visibility = View.VISIBLE
                profileNameTextInput.visibility = View.VISIBLE
                parent.hint = context.getString(R.string.auth_view_name_hint)
                profileNameTextInput.setText(name)
                // As with the other inputs, the text is set before the watcher is added, and each
                // call adds one more watcher.
                addValidatingWatcher(profileNameTextInput, validator)
            }
        }
    }

    override fun setupNextRequestButton(textRes: Int, enabled: Boolean, clickHandler: () -> Unit) {
        nextRequestButton.setText(textRes)
        // The button is set up but kept INVISIBLE. setCodeErrorState (a wrong code) or
        // setNextRequestProgressState (the countdown over) makes it visible.
        nextRequestButton.visibility = View.INVISIBLE
        // The handler is replaced on each call. The enabled flag is applied right away, even
        // though the button stays hidden.
        nextRequestButton.isEnabled = enabled
        nextRequestButton.setOnClickListener { clickHandler() }
    }

    override fun setupMailConfirmedButton(textRes: Int, enabled: Boolean, action: () -> Unit) {
        mailConfirmedButton.setText(textRes)
        // The mail confirmed button's label, enabled state and handler are set here.
        // setMailConfirmedButtonState changes the enabled state later.
        mailConfirmedButton.isEnabled = enabled
        mailConfirmedButton.setOnClickListener { action() }
    }

    override fun setupUpdateProfileButton(textRes: Int, enabled: Boolean, clickHandler: () -> Unit) {
        // getText keeps any styling in the string resource, unlike getString.
        updateProfile.text = context.getText(textRes)
        updateProfile.isEnabled = enabled
        updateProfile.setOnClickListener { clickHandler() }
    }

    override fun showBitmap(bitmap: Bitmap?, clickHandler: () -> Unit) {
        // A null bitmap clears the image. The click handler is replaced each time.
        profileImage.setImageBitmap(bitmap)
        profileImage.setOnClickListener { clickHandler() }

        // A photo gets only nano_margin padding, so it fills almost the whole view.
        val padding = context.resources.getDimension(R.dimen.nano_margin).toInt()

        profileImage.setPaddingRelative(padding, padding, padding, padding)
        addKeyboardListener()
    }

    override fun showProfileDrawable(
        drawable: Drawable?,
        isUserInfo: Boolean,
        runnable: () -> Unit
    ) {
        profileImage.setImageDrawable(drawable)
        profileImage.setOnClickListener { runnable() }

        // isUserInfo chooses the larger extra_medium_margin padding, the same as the default
        // avatar. Otherwise the smaller nano_margin is used, the same as a photo.
        val padding = resources.getDimension(when {
            isUserInfo -> R.dimen.extra_medium_margin
            else -> R.dimen.nano_margin
        }).toInt()

        profileImage.setPaddingRelative(padding, padding, padding, padding)
        updateProfileIcons()
        addKeyboardListener()
    }

    override fun setCityResetBlock(title: String?, enabled: Boolean, runnable: (() -> Unit)?) {
        when {
            // Text, arrow and click handler are only set when the block is enabled. A disabled
            // block keeps its old values but is hidden.
            enabled -> {
                cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
                cityResetTitle.text = title
                cityResetImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))

                cityResetClickableView.setOnClickListener { runnable?.invoke() }
            }
        }

        // All four views share one visibility: VISIBLE when enabled, GONE otherwise.
        cityResetSupTitle.visibility = if (enabled) View.VISIBLE else View.GONE
        cityResetTitle.visibility = if (enabled) View.VISIBLE else View.GONE
        cityResetImageView.visibility = if (enabled) View.VISIBLE else View.GONE
        cityResetClickableView.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun setCommonLoadProgress(visible: Boolean, mode: ProgressBarMode) {
        // The anchor moves even when the bar is being hidden, so the next time it is shown it
        // starts centred over that anchor.
        setProgressAnchor(mode)
        actionInProgress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun addValidatingWatcher(editText: TextInputEditText, validator: (String) -> Unit) {
        // A new watcher is added on every call and earlier ones stay, so every watcher added to a
        // field runs on each edit.
        editText.addTextChangedListener(ValidatingWatcher(validator))
    }

    override fun onCodeResent() {
        inputReady = true
    }

    override fun onPageLoaded() {
        // The checkbox becomes visible and usable only if the page loads while the input state is
        // current. In any other state this does nothing.
        when (displayState) {
            DisplayState.INPUT_INFO -> {
                acceptCheckBox.visibility = View.VISIBLE
                acceptCheckBox.isEnabled = true
            }

            else -> Unit
        }
    }

    override fun onPageError() {
        // A failed page is reported and the checkbox is unchecked and locked. Unchecking fires its
        // checked-change listener, which passes false to the validator if the box was checked. The
        // start button is disabled as well.
        showPrivacyPolicyLoadError()
        acceptCheckBox.visibility = View.VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    @Keep
    enum class DisplayState {
        INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED, CHECK_CODE, PROFILE
    }

    private class ValidatingWatcher(private val validator: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        /**
         * The validator gets the field's full text on every change, including changes made by
         * setText and by the phone mask formatter.
         */
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = validator(charSequence.toString())

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Picks the view that setProgressAnchor centres the progress bar on. NONE and CLIENT_INFO use
     * the root.
     */
    @Keep
    enum class ProgressBarMode {
        CLIENT_INFO, START_AUTH, NEXT_REQUEST, PROFILE_UPDATE, MAIL_CONFIRMED, NONE
    }

    private class KeyboardLayoutListener(private val view: View, private val owner: AuthView)
        : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Nothing happens while the watched container is not shown.
            if (!view.isShown) return

            // The keyboard counts as open when the root view is taller than the container by more
            // than the threshold. If it is closed, the owner hides the keyboard from whichever
            // field is focused.
            val keyboardShown = view.rootView.height - view.height > ChatView.keyboardThreshold
            if (keyboardShown) return

            owner.hideInputKeyboard()
        }
    }

    private fun setupProfileMailFocus() {
        // Runs on each focus change of the profile mail field. Gaining focus sets a small bottom
        // padding and may open the keyboard.
        profileMailTextInput.setOnFocusChangeListener { view, isFocusChanged ->
            if (isFocusChanged) {
                profileMailTextInput.setPadding(
                    profileMailTextInput.paddingLeft, profileMailTextInput.paddingTop,
                    profileMailTextInput.paddingRight, context.resources.getDimension(R.dimen.smallest_margin).toInt()
                )
                // showKeyboard is called only when the layout listener has not already seen an
                // open keyboard.
                if (keyboardVisible.not()) {
                    showKeyboard()
                }
            } else {
                // On losing focus, an empty field gets the larger bottom padding, small_margin,
                // and a filled one keeps smallest_margin.
                val paddingValue = when {
                    "${profileMailTextInput.text}" == "" -> R.dimen.small_margin
                    else -> R.dimen.smallest_margin
                }

                profileMailTextInput.setPadding(
                    profileMailTextInput.paddingLeft, profileMailTextInput.paddingTop,
                    profileMailTextInput.paddingRight, context.resources.getDimension(paddingValue).toInt()
                )
            }
        }
    }

    companion object {
        /**
         * ANIMATION_DURATION_SHORT is the length of one blink pass in milliseconds.
         * MAIL_CONFIRMED_ANIMATION_TIMEOUT is the delay before hideNameIcon runs. MARGIN is the
         * gap used for all four progress bar constraints.
         */
        private const val ANIMATION_DURATION_SHORT = 150L
        private const val MAIL_CONFIRMED_ANIMATION_TIMEOUT = 200L
        private const val MARGIN = 0
    }
}
