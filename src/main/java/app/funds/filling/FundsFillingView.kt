/*
 * Builds the funds top-up screen as a custom view and implements the FundsFillingScreen calls its
 * caller uses to fill in client info, amount, the action button and a list of payment options. The
 * view inflates its layout, binds the widgets and hides the transfer confirmation at creation.
 * showFundsData rebuilds the list each time it is called: an optional Google Pay entry, an
 * optional add_sber entry, the stored cards and an add-card entry. Each entry's click writes a
 * PaymentItem into selectedPaymentItem and passes it to the caller's listener. The first entry
 * styled while no selection is set takes the selection. setupHeader must run before the wait-state
 * calls, because it supplies the lateinit shadow, progress and message views that are not in the
 * inflated layout.
 */
package app.funds.filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import base.BaseView

import dialogs.ConfirmDialog

import app.base.Action

import colors.ColorResolver

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import app.map.model.ThemeColor

/**
 * The constructor runs setupViews through init, so every lateinit widget from the inflated layout
 * is bound before any FundsFillingScreen method can be called.
 */
class FundsFillingView(
    context: Context
) : BaseView(context), FundsFillingScreen {

    /**
     * These public widgets are assigned in bindViews by id lookup. Reading one before setupViews
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var amountTextView: TextView
    lateinit var accountImageView: ImageView
    lateinit var valueEditText: EditText
    lateinit var valueHintTextView: TextView
    lateinit var cardsContainerScroll: NestedScrollView
    lateinit var cardsContainerLayout: LinearLayout
    lateinit var actionButton: Button
    lateinit var userInfoLoad: ProgressBar
    lateinit var clientInfoGroup: Group
    lateinit var transferConfirmed: ImageView
    lateinit var transferConfirmedMsg: TextView

    /**
     * Wait-state views come from outside the inflated layout and are only assigned by setupHeader.
     * hideWaitState and setHintVisible fail if they run before setupHeader.
     */
    private lateinit var waitShadowView: View
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitMsgTextView: TextView

    /**
     * Each of these holds the entry most recently created for its kind. They are never reset to
     * null, so after a rebuild that skips a kind, the field still points at the older, detached
     * entry.
     */
    private var googlePayItem: PaymentOptionsItemView? = null
    private var addCardItem: PaymentOptionsItemView? = null
    private var addSberItem: PaymentOptionsItemView? = null
    private var updatingCardsItem: PaymentOptionsItemView? = null

    /**
     * Holds only the stored-card entries. addCardView must add a card here before styling it,
     * because updateCardItem styles nothing while this list is empty.
     */
    private val cardsItems = mutableListOf<PaymentOptionsItemView>()
    /**
     * Checked inside every entry's click handler. While false, taps on any list entry do nothing
     * and the selection is left unchanged.
     */
    private var listElementsClickable = true

    /**
     * Alpha applied by the styling helpers: 1 for the active entry and 0.35 for every other card
     * or Google Pay entry.
     */
    private val selectedAlpha = 1f
    private val unselectedAlpha = .35f

    /**
     * Starts with an empty id, which the styling helpers treat as no selection yet. Click
     * handlers, showKeyboard and the caller through setSelectedPaymentItem all overwrite it.
     */
    private var selectedPaymentItem: PaymentItem = PaymentItem("")

    override fun getSelectedPaymentItem(): PaymentItem = selectedPaymentItem

    /**
     * Stores the item only. Existing entries are not restyled until the next showFundsData
     * rebuild.
     */
    override fun setSelectedPaymentItem(item: PaymentItem) {
        selectedPaymentItem = item
    }

    /**
     * Used by refreshBalance as the delay, in milliseconds, before scrolling the list.
     */
    private val animationDuration = 500L

    init {
        setupViews()
    }

    /**
     * Builds the view in a fixed order: inflate, then bind, then set texts. setupTexts writes to
     * widgets that bindViews looks up.
     */
    override fun setupViews() {
        // The layout is inflated without attaching and then added explicitly, so the inflated root
        // becomes this view's single child and findViewById can find its widgets afterwards.
        LayoutInflater.from(context).inflate(R.layout.layout_funds_filling_view, this, false).let {
            addView(it)
        }
        bindViews()
        setupTexts()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.item_payment_options_title)
        subtitleTextView = findViewById(R.id.item_payment_options_subtitle)
        amountTextView = findViewById(R.id.item_payment_options_amount)
        accountImageView = findViewById(R.id.account_icon)
        valueEditText = findViewById(R.id.bonus_selected_value)
        valueHintTextView = findViewById(R.id.amount_selected_value_hint)
        cardsContainerScroll = findViewById(R.id.payment_options_list_scroller)
        cardsContainerLayout = findViewById(R.id.payment_options_list_layout)
        actionButton = findViewById(R.id.action_button)
        userInfoLoad = findViewById(R.id.user_info_load_progress)
        clientInfoGroup = findViewById(R.id.account_group)
        transferConfirmed = findViewById(R.id.transfer_confirmed_img)
        transferConfirmedMsg = findViewById(R.id.transfer_confirmed_img_msg)
    }

    /**
     * Restores the default wait message and hides all three wait views with GONE, so a hidden wait
     * state takes no layout space until setHintVisible fades it back in.
     */
    private fun hideWaitState() {
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    /**
     * Sets the fixed hint and confirmation texts. It also hides the confirmation image and message
     * so clearAmount can reveal them later.
     */
    private fun setupTexts() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)

        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    /**
     * Appends the add-card entry. When isEnabled is false the entry still appears, but a tap calls
     * errorHandler instead of selecting add_card.
     */
    private fun addAddCardItem(
        onNewPaymentSelected: (PaymentItem) -> Unit,
        isEnabled: Boolean,
        errorHandler: () -> Unit
    ) {
        PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (isEnabled) {
                        selectedPaymentItem = PaymentItem("add_card")
                        onNewPaymentSelected.invoke(selectedPaymentItem)
                    } else {
                        errorHandler()
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleBackground()
        }.also {
            // The field is assigned before setInputEnabled runs because that method only styles
            // addCardItem. With the field still null or pointing at an older entry, the new entry
            // would stay unstyled. The call always passes true, so the entry always looks enabled
            // here.
            addCardItem = it
            cardsContainerLayout.addView(addCardItem)
            setInputEnabled(true)
        }
    }

    /**
     * Mirrors addAddCardItem for the add_sber entry. A tap selects add_sber when isEnabled is true
     * and calls errorHandler when it is false.
     */
    private fun addAddSberItem(
        onNewPaymentSelected: (PaymentItem) -> Unit,
        isEnabled: Boolean,
        errorHandler: () -> Unit
    ) {
        PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (isEnabled) {
                        selectedPaymentItem = PaymentItem("add_sber")
                        onNewPaymentSelected.invoke(selectedPaymentItem)
                    } else {
                        errorHandler()
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleBackground()
        }.also {
            addSberItem = it
            cardsContainerLayout.addView(addSberItem)
            // Runs after addSberItem is set, since setCardFieldEnabled styles only that field.
            // Passing true always gives the entry its enabled look.
            setCardFieldEnabled(true)
        }
    }

    /**
     * Builds one stored-card entry whose click selects the card by its cardId. Adding it to the
     * list and the layout before updateCardItem lets the styling guard pass.
     */
    private fun addCardView(
        onNewPaymentSelected: (PaymentItem) -> Unit,
        card: CardForStorage,
        commission: String?
    ) {
        val cardItem = PaymentOptionsItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    selectedPaymentItem = PaymentItem(card.cardId)
                    onNewPaymentSelected.invoke(selectedPaymentItem)
                }
            }
            setTitle(card.number)
            // The commission comment appears only for a non-empty value other than the exact
            // string 0. For example, 1.5 adds the comment, while 0, an empty string or null add
            // none.
            if (!commission.isNullOrEmpty() && commission != "0") {
                setComment(
                    context.getString(R.string.select_payment_options_card_commission, commission)
                )
            }
            setRemoveCardImageVisibility(false)
        }

        cardsItems.add(cardItem)
        cardsContainerLayout.addView(cardItem)
        updateCardItem(cardItem, card)
    }

    /**
     * Clears only the tracking list. The views themselves were already removed by showFundsData. A
     * null or empty card list adds no card entries.
     */
    private fun addCardItems(
        onNewPaymentSelected: (PaymentItem) -> Unit,
        cardList: List<CardForStorage>?,
        commission: String?
    ) {
        cardsItems.clear()
        if (!cardList.isNullOrEmpty()) {
            cardList.forEach {
                addCardView(onNewPaymentSelected, it, commission)
            }
        }
    }

    /**
     * Adds the Google Pay entry and styles it at once. The entry is stored in googlePayItem first
     * because updateGooglePayItem works only through that field.
     */
    private fun addGooglePayItem(onNewPaymentSelected: (PaymentItem) -> Unit) {
        PaymentOptionsItemView(context).apply {
            setTitle("Google Pay")
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (listElementsClickable) {
                    selectedPaymentItem = PaymentItem("google_pay")
                    onNewPaymentSelected.invoke(selectedPaymentItem)
                }
            }
            googlePayItem = this

            // When showGooglePay is true this runs before any card is styled. With no selection
            // set, Google Pay therefore becomes the default and the cards all render as inactive.
            updateGooglePayItem()

            cardsContainerLayout.addView(this)
        }
    }

    /**
     * Styles one card entry from the current selection. It is only called when the entry is
     * created, so later clicks change selectedPaymentItem without restyling until the next
     * rebuild.
     */
    private fun updateCardItem(item: PaymentOptionsItemView, card: CardForStorage) {
        if (cardsItems.isNotEmpty() == true) {

            // The first card styled while no selection exists claims it. For example, with cards A
            // and B, no Google Pay entry and an empty selection, A becomes selected and active,
            // and B is drawn with 0.35 alpha and a tinted icon.
            if (selectedPaymentItem.id.isEmpty()) {
                selectedPaymentItem = PaymentItem(card.cardId)
            }

            val isActive = selectedPaymentItem.id == card.cardId

            item.apply {
                // The icon follows the first brand flag that is true, checked in the order shown.
                // The active card gets the plain drawable and inactive cards get a copy tinted
                // with the disabled colour. A card with no matching flag gets the generic
                // bank-card icon.
                when {
                    card.isBrandVisa -> setIconAndLayout(
                        if (!isActive) {
                            BitmapUtils.getTintedIcon(
                                R.drawable.ic_visa,
                                R.color.icon_disabled_color
                            )
                        } else {
                            ContextCompat.getDrawable(context, R.drawable.ic_visa)
                        },
                        false,
                        false
                    )

                    card.isBrandMasterCard -> setIconAndLayout(
                        if (!isActive) {
                            BitmapUtils.getTintedIcon(
                                R.drawable.ic_mastercard,
                                R.color.icon_disabled_color
                            )
                        } else {
                            ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                        },
                        false,
                        false
                    )

                    card.isSberPayCard -> setIconAndLayout(
                        if (!isActive) {
                            BitmapUtils.getTintedIcon(
                                R.drawable.ic_sberpay_logo_04,
                                R.color.icon_disabled_color
                            )
                        } else {
                            ContextCompat.getDrawable(context, R.drawable.ic_sberpay_logo_04)
                        }, false, false
                    )

                    else -> {
                        if (isActive) {
                            setIconAndLayout(BitmapUtils.getIcon(R.drawable.ic_bank_card), false, false)
                        } else {
                            setIconAndLayout(
                                BitmapUtils.getTintedIcon(
                                    R.drawable.ic_bank_card,
                                    R.color.icon_disabled_color
                                ),
                                false,
                                false
                            )
                        }
                    }
                }
                // Title style, radio icon and alpha all follow the same isActive flag, so at most
                // one card looks selected, and none does when another entry holds the selection.
                setActiveTitle(isActive)
                setCheckIcon(
                    if (isActive) {
                        BitmapUtils.getDrawable(R.drawable.icon_radio_button_active)
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                    }
                )
                alpha = if (isActive) {
                    selectedAlpha
                } else {
                    unselectedAlpha
                }
            }
        }
    }

    /**
     * Uses the same selection rules as updateCardItem for the google_pay id. It does nothing when
     * googlePayItem is null.
     */
    private fun updateGooglePayItem() {
        googlePayItem?.apply {

            if (selectedPaymentItem.id.isEmpty()) {
                selectedPaymentItem = PaymentItem("google_pay")
            }

            val isActive = selectedPaymentItem.id == "google_pay"

            setActiveTitle(isActive)
            setCheckIcon(
                if (isActive) {
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                }
            )
            // When inactive, the mark is tinted with the disabled colour on a white background
            // rather than simply tinted.
            setIconAndLayout(
                if (isActive) {
                    ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray)
                } else {
                    BitmapUtils.getTintedIconWithBackground(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color,
                        Color.parseColor("#FFFFFF")
                    )
                },
                true,
                false
            )
            alpha = if (isActive) {
                selectedAlpha
            } else {
                unselectedAlpha
            }
        }
    }

    fun onReleaseResources() {
    }

    /**
     * Sets a white title bar with this screen's title. A back tap calls backClickListener when one
     * is given and does nothing when it is null.
     */
    override fun setupTopBar(topBarView: TopBarView, backClickListener: Action?) {
        topBarView.run {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.funds_filling_screen_title))
            setTitleSingleLine()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setClickListener {
                backClickListener?.call()
            }
            setBackButtonFlags(true, false)
            updateViews()
        }
    }

    /**
     * Only installs the click listener on the action button. Enabling and visibility are
     * controlled separately by setActionButtonEnabled and setActionButtonVisible.
     */
    override fun showOrderInfo(listener: (View) -> Unit) {
        actionButton.setOnClickListener(listener)
    }

    /**
     * Fades in the confirmation image hidden by setupTexts. The image's animation starts and the
     * message becomes visible only inside the callback passed to fadeVisibility.
     */
    override fun clearAmount() {
        ViewTransitions.fadeVisibility(transferConfirmed, true) {
            // The animation only starts when the image's drawable implements Animatable. Any other
            // drawable is just shown.
            if (transferConfirmed.drawable is Animatable) {
                (transferConfirmed.drawable as Animatable).start()
            }
            transferConfirmedMsg.visibility = View.VISIBLE
        }
    }

    /**
     * Nothing is added when isGooglePayEnabled is false. In that case the list is still emptied
     * and its visibility is left as it was. Otherwise the entries are added in this order: Google
     * Pay, add_sber, cards, add-card.
     */
    override fun showFundsData(
        listener: (PaymentItem) -> Unit,
        isGooglePayEnabled: Boolean,
        showGooglePay: Boolean,
        showCards: Boolean,
        isAddCardEnabled: Boolean,
        showAddSber: Boolean,
        cards: List<CardForStorage>?,
        commission: String?,
        errorHandler: () -> Unit
    ) {
        // Removes the previous entries so that repeated calls do not duplicate them. The entry
        // fields are not cleared here.
        cardsContainerLayout.removeAllViews()
        if (isGooglePayEnabled) {
            if (showGooglePay) {
                addGooglePayItem(listener)
            }
            if (showAddSber) {
                addAddSberItem(listener, isAddCardEnabled, errorHandler)
            }
            // The add-card entry is tied to showCards and always follows the stored cards, even
            // when the card list is empty.
            if (showCards) {
                addCardItems(listener, cards, commission)
                addAddCardItem(listener, isAddCardEnabled, errorHandler)
            }
            cardsContainerLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The scroll to the bottom is posted and runs animationDuration (500 ms) later, so it acts on
     * the list as it is at that time rather than at the call.
     */
    override fun refreshBalance() {
        cardsContainerScroll.postDelayed({
            // 130 == View.FOCUS_DOWN
            cardsContainerScroll.fullScroll(130)
        }, animationDuration)
    }

    /**
     * Fades out the client info, the amount input with its hint, and the whole payment list.
     */
    override fun hideKeyboard() {
        ViewTransitions.fadeVisibility(clientInfoGroup, false, null)
        ViewTransitions.fadeVisibility(valueEditText, false, null)
        ViewTransitions.fadeVisibility(valueHintTextView, false, null)
        ViewTransitions.fadeVisibility(cardsContainerScroll, false, null)
        ViewTransitions.fadeVisibility(cardsContainerLayout, false, null)
    }

    /**
     * Fades the three views supplied by setupHeader in or out together.
     */
    override fun setHintVisible(isVisible: Boolean) {
        ViewTransitions.fadeVisibility(waitShadowView, isVisible, null)
        ViewTransitions.fadeVisibility(waitProgressBar, isVisible, null)
        ViewTransitions.fadeVisibility(waitMsgTextView, isVisible, null)
    }

    /**
     * Shows a retry dialog that cannot be dismissed by cancelling. The positive button invokes
     * listener, and the negative button is given no listener.
     */
    override fun showPaymentMethod(listener: () -> Unit) {
        // The cast throws ClassCastException if this view's context is not an AppCompatActivity.
        ConfirmDialog.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.funds_transfer_error_message)
            .setPositiveButton(
                R.string.chat_msg_send_error_repeat,
                { listener.invoke() }
            )
            .setNegativeButton(R.string.user_photo_select_dialog_negative, null)
            .setCancelable(false)
            .show(ConfirmDialog.AlertDialogBuilder.defaultTag())
    }

    /**
     * Appends a disabled-looking entry with a progress indicator and sets the selection to the
     * update id. Since that id matches no card or google_pay, a later rebuild shows no entry as
     * active.
     */
    override fun showKeyboard() {
        PaymentOptionsItemView(context).apply {
            selectedPaymentItem = PaymentItem("update")
            setIconAndLayout(
                BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false,
                false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
            updatingCardsItem = this
            // Entries are appended after whatever the list already holds. A following
            // showFundsData removes this entry along with the rest.
            cardsContainerLayout.addView(updatingCardsItem)
        }
    }

    override fun setSubmitVisible(visible: Boolean) {
        userInfoLoad.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Enabled, clickable and focusable are switched together, so a disabled button neither reacts
     * to taps nor takes focus.
     */
    override fun setActionButtonEnabled(isEnabled: Boolean) {
        actionButton.isEnabled = isEnabled
        actionButton.isClickable = isEnabled
        actionButton.isFocusable = isEnabled
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    /**
     * Restyles only the stored add-card entry and does nothing when none has been created. The
     * disabled state dims the icons and turns off clicking, while the click handler's own
     * isEnabled check stays as it was when the entry was built.
     */
    override fun setInputEnabled(isEnabled: Boolean) {
        addCardItem?.apply {
            if (isEnabled) {
                setTitle(R.string.select_payment_options_add_card)
                setIconAndLayout(BitmapUtils.getIcon(R.drawable.ic_add_card), false, false)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getDrawable(R.drawable.ic_add_bank_card))
                setClickable(true)
            } else {
                setIconAndLayout(
                    BitmapUtils.getTintedIcon(
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ),
                    false,
                    false
                )
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                setClickable(false)
            }
        }
    }

    override fun setEditTextEnabled(isEnabled: Boolean) {
        valueEditText.isEnabled = isEnabled
    }

    /**
     * Restyles the add_sber entry. Unlike the tinted icons elsewhere, its logo is dimmed through
     * drawable alpha on the 0–255 scale: 255 for enabled and 75, about 29 percent, for disabled.
     */
    override fun setCardFieldEnabled(isEnabled: Boolean) {
        addSberItem?.apply {
            val icon = ColorResolver.getDrawable(context, R.drawable.ic_sberpay_logo_04)
            if (isEnabled) {
                icon?.alpha = 255
                setTitle(R.string.add_sber_pay)
                setIconAndLayout(icon, true, true)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getDrawable(R.drawable.ic_add_bank_card))
                setClickable(true)
            } else {
                icon?.alpha = 75
                setIconAndLayout(icon, false, false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                setClickable(false)
            }
        }
    }

    /**
     * Passes the input field to the one-argument hideKeyboard. This is not the parameterless
     * override above, which fades views instead.
     */
    override fun resetForm() {
        hideKeyboard(valueEditText)
    }

    /**
     * Uses INVISIBLE rather than GONE, so the client info keeps its space in the layout while
     * hidden.
     */
    override fun setLoadingVisible(isVisible: Boolean) {
        clientInfoGroup.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Stores the externally owned wait views. It must be called before setHintVisible, since those
     * views are lateinit. The wait state starts hidden.
     */
    override fun setupHeader(
        shadow: View,
        bar: ProgressBar,
        message: TextView
    ) {
        this.waitShadowView = shadow
        this.waitProgressBar = bar
        this.waitMsgTextView = message

        hideWaitState()
    }

    /**
     * The client type decides the title text and icon: entity clients get the business label and
     * icon, and all others get the individual ones. The subtitle shows the name.
     */
    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.name
        if (info.isEntityClientType) {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
            accountImageView.setImageDrawable(BitmapUtils.getIcon(R.drawable.ic_acc_business))
        } else {
            titleTextView.text =
                context.getText(R.string.activity_balance_item_client_type_individual)
            accountImageView.setImageDrawable(BitmapUtils.getIcon(R.drawable.ic_individual))
        }
    }

    override fun getCurrentValueEditText(): EditText? = valueEditText

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setAmount(amountStrRes: String?) {
        amountTextView.text = amountStrRes
    }

    /**
     * Applies to clicks on entries made before and after this call, because every handler reads
     * the flag when tapped.
     */
    override fun setListElementClickable(clickable: Boolean) {
        listElementsClickable = clickable
    }
}
