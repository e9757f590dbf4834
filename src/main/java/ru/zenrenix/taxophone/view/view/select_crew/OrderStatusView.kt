/*
 * Renders a bottom panel of order-control buttons (cancel, driver call, acceleration, chat, client
 * coming, share trip), plus a status text, a placeholder row and a flap overlay, and switches
 * among them by reading the active order from the OrderProvider singleton. Construction inflates
 * the layout, binds the views, wires the click handlers and styles the chat badge. The host then
 * calls show* methods to move the panel between stages. Each stage sets visibilities, applies
 * ownership through setButtonEnabled and recentres the row through updateGuidelines, which must
 * come last because both read the visibilities just set. Clicks go to the OrderStatusListener
 * given to setListener, and a visible flapView blocks most of them.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import analytics.AnalyticsManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import colors.ColorResolver
import company.TaxiCompanyProvider
import app.tracking.CrewTypesCache
import format.applyColor
import app.order.OrderProvider
import app.orders.AppSettings
import app.orders2.PaymentController
import requirements.RequirementsRepository
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView
import tellato.VtmSelector
import base.BaseView

/**
 * Fields declared before the init block are initialised first. The lateinit views are assigned by
 * bindViews from init, so no method can touch them before construction finishes.
 */
class OrderStatusView : BaseView {
    companion object

    /**
     * These are the callbacks the panel fires. isAcceptingUpdates is polled through
     * isListenerReady and switches the acceleration button into its pencil-icon, two-line mode
     * that shows the payment total.
     */
    interface OrderStatusListener {
        fun onCancelConfirmed()
        fun onDriverCall()
        fun onAccelerate()
        fun onWaitingClick()
        fun onStatusIdle()
        fun onChatOpen()
        fun onCrewAtPlaceClick()
        fun onClientInside()
        fun onClientComingShown()
        fun onReset()
        fun onShareTrip()
        fun isAcceptingUpdates(): Boolean
    }

    interface ErrorCallback {
        fun onError(e: Throwable)
    }

    interface VoidCallback {
        fun run()
    }

    // ---- Views bound via findViewById ----
    lateinit var root: ConstraintLayout
    lateinit var topDivider: View
    lateinit var cancelButton: ConstraintLayout
    lateinit var driverCallButton: ConstraintLayout
    lateinit var accelerationButton: ConstraintLayout
    lateinit var chatButton: ConstraintLayout
    lateinit var msgCount: TextView
    lateinit var clientComingButton: ConstraintLayout
    lateinit var shareTripButton: ConstraintLayout
    /**
     * updateGuidelines moves these two guidelines to 0.12/0.88 or 0.07/0.93, depending on how many
     * buttons are visible.
     */
    lateinit var guidelineStart: Guideline
    lateinit var guidelineEnd: Guideline
    lateinit var statusView: TextView
    /**
     * Hidden by nearly every stage method. Only setProgressVisible turns it on.
     */
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * While this is VISIBLE, the acceleration (outside its waiting mode), driver call, cancel,
     * client coming and chat clicks all return early. The share trip click does not check it.
     */
    lateinit var flapView: View

    // ---- State ----
    private var listener: OrderStatusListener? = null
    /**
     * Becomes true after the first onClientComingShown in showClientComingState, so the callback
     * fires once per cycle. showAccelerationWithClear and resetToUnavailable clear it again.
     */
    private var listenerNotified = false
    private var isStatusViewCollapsed = false
    /**
     * Set by showClientComingState, which replaces the client-coming icon and text.
     * showClientComing consumes it and calls setupClientComingButton to restore the defaults.
     */
    private var clientComingPending = false
    /**
     * Read only by showAcceleration, and only when the listener is ready. It decides whether the
     * pulsing line placeholder inside the acceleration button is shown.
     */
    private var isWaitForUpdateComplete = false

    constructor(context: Context) : super(context)

    override fun clearState() {}

    fun setListener(listener: OrderStatusListener?) {
        this.listener = listener
    }

    fun setStatusViewCollapsed(collapsed: Boolean) {
        isStatusViewCollapsed = collapsed
    }

    fun setWaitForUpdateComplete(waitForUpdateComplete: Boolean) {
        isWaitForUpdateComplete = waitForUpdateComplete
    }

    private fun isClientInside(): Boolean {
        // Compares the raw state string. With no active order the result is false.
        val order = OrderProvider.getInstance().activeOrder ?: return false
        return order.state == "client_inside"
    }

    private fun isCrewAtPlace(): Boolean {
        val order = OrderProvider.getInstance().activeOrder ?: return false
        return order.state == "crew_at_place"
    }

    private fun isListenerReady(): Boolean {
        // Returns false when no listener is set, so clearing the listener also drops the
        // acceleration button's waiting mode.
        val l = listener ?: return false
        return l.isAcceptingUpdates()
    }

    private fun canControlOrder(): Boolean {
        // Returns true when there is no active order, so buttons stay enabled before an order
        // exists. Once an order exists, only its owner gets the owner-only buttons.
        val order = OrderProvider.getInstance().activeOrder ?: return true
        return order.isOrderOwner
    }

    private val hasTwoVisibleButtons: Boolean
        get() {
            // Counts only VISIBLE buttons; INVISIBLE and GONE ones do not count. The result is
            // true for exactly two. For example, cancel plus driver call gives true, while one
            // button or three buttons give false.
            var count = 0
            if (cancelButton.visibility == View.VISIBLE) count++
            if (driverCallButton.visibility == View.VISIBLE) count++
            if (accelerationButton.visibility == View.VISIBLE) count++
            if (chatButton.visibility == View.VISIBLE) count++
            if (clientComingButton.visibility == View.VISIBLE) count++
            if (shareTripButton.visibility == View.VISIBLE) count++
            return count == 2
        }

    private val isOrderStored: Boolean
        get() {
            // Returns false without an active order or with an id of 0 or less. Otherwise the
            // provider decides whether its stored state copy matches the id as a string.
            val order = OrderProvider.getInstance().activeOrder ?: return false
            val orderId = order.orderId
            if (orderId <= 0) return false
            return OrderProvider.getInstance().isOrderStateMatch(orderId.toString())
        }

    private val shouldShowAcceleration: Boolean
        get() {
            // The prior flag comes from the active order when one exists, otherwise from the
            // uncreated order.
            val activeOrder = OrderProvider.getInstance().getActiveOrder()
            val uncreatedOrder: UncreatedOrder = OrderProvider.getInstance().getUncreatedOrder()
            val isPrior = if (activeOrder != null) activeOrder.isPrior else uncreatedOrder.isPrior

            // The crew type is looked up by group id only when the id is positive. Otherwise the
            // currently selected crew type is used.
            val crewType = if (activeOrder != null && activeOrder.getCrewGroupId() > 0) {
                CrewTypesCache.getInstance().findCrewType(activeOrder.getCrewGroupId())
            } else {
                CrewTypesCache.getInstance().getSelectedCrewType()
            }

            // Missing requirements hide acceleration. For example, a non-empty list on a prior
            // order still gives false.
            val requirements =
                RequirementsRepository.getInstance().loadCrewRequirements(crewType) ?: return false
            return !requirements.isEmpty() && !isPrior
        }

    private val canCallDriver: Boolean
        get() {
            // Any one of three sources enables the call: an active crew selection with a chosen
            // crew, a driver phone on the assigned crew, or a non-empty company name for the
            // selected group entry.
            val selectedCrew: CrewInfo? = OrderProvider.getInstance().getSelectedCrew()
            val crewSelectionActive: Boolean = OrderProvider.getInstance().isCrewSelectionEnabled()
            val hasDriverPhone: Boolean = hasDriverPhone()
            val hasVtmContact: Boolean = hasVtmContact()
            return (crewSelectionActive && selectedCrew != null) || hasDriverPhone || hasVtmContact
        }

    private val isChatAvailableForOrder: Boolean
        get() {
            // Chat is available only when the active order's state is in CreatedOrder's list of
            // chat states. Without an active order it is false.
            val order = OrderProvider.getInstance().activeOrder ?: return false
            return CreatedOrder.userCanUseChatStates().contains(order.state)
        }

    private val isChatEnabled: Boolean
        get() = OrderProvider.getInstance().canUseChat() && isChatAvailableForOrder

    // ---- Actions ----
    private fun requestCancel() {
        // Returns silently with no listener or for a non-owner, leaving the button unchanged.
        val l = listener ?: return
        if (!canControlOrder()) return
        // The button is dimmed and its clickable child disabled before the listener runs, so
        // repeated taps cannot request a second cancel. resetCancelButton undoes this.
        cancelButton.alpha = 0.4f
        val clickable = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.isEnabled = false
            clickable.isClickable = false
        }
        l.onCancelConfirmed()
    }

    private fun postAccelerateClickEvent() {
        // The three tracking helpers each send a named event with an empty Bundle.
        AnalyticsManager.getInstance().trackCustomEvent("on_accelerate_click", Bundle())
    }

    private fun postClientComingEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_client_coming", Bundle())
    }

    private fun postChatOpenEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_chat_open", Bundle())
    }

    private fun notifyStatusIdle() {
        // The idle callback fires only when the provider reports that the order cannot be
        // cancelled.
        if (!OrderProvider.getInstance().canCancelOrder()) listener?.onStatusIdle()
    }

    fun resetButtonLayout() {
        // Hides the buttons in the same way as hideButtons and hideButtonsSilently.
        hideAllButtons()
    }

    private fun hideActionButtons() {
        // GONE removes the buttons from layout, so the row collapses. hideAllButtons uses
        // INVISIBLE instead.
        cancelButton.visibility = GONE
        driverCallButton.visibility = GONE
        accelerationButton.visibility = GONE
        chatButton.visibility = GONE
        clientComingButton.visibility = GONE
        // NOTE: placeholder, statusView, flapView and shareTripButton are NOT touched
    }

    private fun hideAllButtons() {
        // INVISIBLE keeps each button's slot, so the panel keeps its height. The status text,
        // flap, divider and chat badge are left as they are.
        cancelButton.visibility = INVISIBLE
        driverCallButton.visibility = INVISIBLE
        accelerationButton.visibility = INVISIBLE
        chatButton.visibility = INVISIBLE
        clientComingButton.visibility = INVISIBLE
        placeholder.visibility = GONE
        shareTripButton.visibility = INVISIBLE
    }

    private fun startEntryAnimation() {
        // Lets the panel grow to its content height after a stage has changed its visible buttons.
        ViewAnimUtils.setHeightWrapContent(this)
    }

    private fun unsubscribeFromOrder() {
        // Clears the provider's state copy only when it belongs to the active order. It does
        // nothing with no active order or with an id of 0 or less.
        val order = OrderProvider.getInstance().activeOrder ?: return
        val orderId = order.orderId
        // The stored mark is the state copy holding this order's id (see isOrderStored).
        if (orderId > 0 && OrderProvider.getInstance().isOrderStateMatch(orderId.toString())) {
            OrderProvider.getInstance().saveStateCopy(null)
        }
    }

    fun clearAndHide() {
        // The stored state copy is released first, then the buttons are hidden.
        unsubscribeFromOrder()
        hideAllButtons()
        resetButtonLayout()
    }

    fun showAcceleration(animate: Boolean) {
        // The transition starts before any visibility change, so all the changes below are
        // animated together.
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = GONE
        if (cancelButton.visibility != VISIBLE) {
            cancelButton.visibility = VISIBLE
        }

        val buttonImage = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val buttonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val linePlaceholder = accelerationButton.findViewById<View>(R.id.line_placeholder)

        // In waiting mode the button shows a pencil icon and two lines of text that include the
        // formatted payment total. Otherwise it shows the one-line acceleration caption.
        if (isListenerReady()) {
            if (linePlaceholder != null) {
                val placeholderBg = ViewAnimUtils.getGradientBackground(linePlaceholder)
                // The line placeholder's background pulses in the placeholder colour, but it is
                // shown only while isWaitForUpdateComplete is set.
                ViewAnimUtils.startColorPulse(context, placeholderBg, R.color.placeholder_color)
                linePlaceholder.visibility =
                    if (isWaitForUpdateComplete) VISIBLE else GONE
            }
            buttonImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_pencil))
            if (buttonText != null) {
                buttonText.setLines(2)
                val msgText = resources.getString(R.string.aucion_change_bnt_msg)
                val total = PaymentController.getInstance().getPaymentOptions().getTotalSum()
                val formatted = PaymentController.getInstance().formatTotal(total)
                val formattedMsg = String.format(msgText, formatted)
                // The offset is taken from the unformatted template: the first newline's index
                // plus one, or 0 when there is no newline, which colours the whole text. It
                // matches formattedMsg only while no format argument comes before that newline.
                val newLinePos = msgText.indexOf("\n") + 1
                val accentColor = ContextCompat.getColor(context, R.color.vtm_info_text_color)
                val coloured = formattedMsg.applyColor(newLinePos, formattedMsg.length, accentColor)
                buttonText.text = coloured
            }
        } else {
            if (linePlaceholder != null) {
                linePlaceholder.visibility = GONE
            }
            buttonImage?.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_acceleration)
            )
            if (buttonText != null) {
                buttonText.setLines(1)
                val text = resources.getString(R.string.select_crew_status_view_client_acceleration)
                buttonText.setLimitedText(text)
            }
        }

        // Driver call is hidden while the listener is ready, even if a phone or crew is available.
        if (canCallDriver && !isListenerReady()) {
            driverCallButton.visibility = VISIBLE
        } else {
            driverCallButton.visibility = GONE
        }
        // In waiting mode the button stays visible even when no crew requirements apply.
        if (shouldShowAcceleration || isListenerReady()) {
            accelerationButton.visibility = VISIBLE
        } else {
            accelerationButton.visibility = GONE
        }
        if (chatButton.visibility != GONE) {
            chatButton.visibility = GONE
        }
        if (clientComingButton.visibility != GONE) {
            clientComingButton.visibility = GONE
        }
        shareTripButton.visibility = GONE

        // Only these two buttons are re-enabled by ownership. setButtonEnabled skips any button
        // that is not VISIBLE.
        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(accelerationButton, canControlOrder())

        updateGuidelines()
    }

    /**
     * The cancel stage shows cancel, a conditional driver call and a conditional chat, hides
     * acceleration and share trip, and then grows the panel to its content.
     */
    fun showCancelState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        val orderProvider = OrderProvider.getInstance()
        placeholder.visibility = GONE
        cancelButton.visibility = VISIBLE
        driverCallButton.visibility = if (canCallDriver) VISIBLE else GONE
        if (!orderProvider.canUseChat() || !isChatAvailableForOrder) {
            chatButton.visibility = GONE
        } else {
            chatButton.visibility = VISIBLE
        }
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE
        topDivider.visibility = VISIBLE
        shareTripButton.visibility = GONE

        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())

        startEntryAnimation()
        updateGuidelines()
    }

    /**
     * The search stage is like the cancel stage but without the cancel button. It ends by possibly
     * signalling idle to the listener.
     */
    fun showSearchState() {
        val orderProvider = OrderProvider.getInstance()
        placeholder.visibility = GONE
        cancelButton.visibility = GONE
        driverCallButton.visibility = if (canCallDriver) VISIBLE else GONE
        chatButton.visibility =
            if (orderProvider.canUseChat() && isChatAvailableForOrder) VISIBLE else GONE
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE
        topDivider.visibility = VISIBLE
        shareTripButton.visibility = GONE

        // Cancel is GONE here, so setButtonEnabled returns early for it.
        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())

        startEntryAnimation()
        updateGuidelines()
        notifyStatusIdle()
    }

    fun showCancelOnly() {
        val orderProvider = OrderProvider.getInstance()
        // shakeRoot sets the height to the content height minus 10 before the transition starts.
        shakeRoot()
        TransitionManager.beginDelayedTransition(root, AutoTransition())
        // updateGuidelines runs again after the visibility changes; this second call is the one
        // that reflects the new button count. Acceleration, client coming and the placeholder are
        // not touched here.
        updateGuidelines()
        cancelButton.visibility = VISIBLE
        driverCallButton.visibility = if (canCallDriver) VISIBLE else GONE
        chatButton.visibility =
            if (orderProvider.canUseChat() && isChatAvailableForOrder) VISIBLE else GONE
        shareTripButton.visibility = GONE
        updateGuidelines()
    }

    fun isCrewSelectionActive(): Boolean = OrderProvider.getInstance().isCrewSelectionEnabled()

    fun showCancelWithDriverCall(animate: Boolean, enableDriverCall: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = GONE
        chatButton.visibility = GONE
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE
        // Driver call needs both the caller's flag and canCallDriver.
        driverCallButton.visibility = if (enableDriverCall && canCallDriver) VISIBLE else GONE

        cancelButton.visibility = VISIBLE
        setButtonEnabled(cancelButton, canControlOrder())
        shareTripButton.visibility = GONE

        updateGuidelines()
    }

    fun showCancelAndCall(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))
        }
        cancelButton.visibility = VISIBLE
        accelerationButton.visibility = GONE
        // This only ever turns driver call on. A button that is already visible stays visible even
        // if canCallDriver is now false. Share trip is not touched.
        if (driverCallButton.visibility != VISIBLE && canCallDriver) {
            driverCallButton.visibility = VISIBLE
        }
        chatButton.visibility = if (isChatEnabled) VISIBLE else GONE
        clientComingButton.visibility = GONE
        placeholder.visibility = GONE
        updateGuidelines()
        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())
    }

    fun showAccelerationWithClear(isRepeat: Boolean) {
        // Clearing the flag lets the next showClientComingState notify the listener again.
        // isRepeat serves as the animate flag.
        listenerNotified = false
        placeholder.visibility = GONE
        shareTripButton.visibility = GONE
        showAcceleration(isRepeat)
    }

    fun showClientComing(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = GONE
        accelerationButton.visibility = GONE
        // Cancel is shown only when the provider's isNotCancellable check returns true.
        cancelButton.visibility =
            if (OrderProvider.getInstance().isNotCancellable()) VISIBLE else GONE
        driverCallButton.visibility = if (canCallDriver) VISIBLE else GONE
        chatButton.visibility = if (isChatEnabled) VISIBLE else GONE
        // Once the order's state copy is stored, the client-coming button stays hidden. Otherwise
        // it is shown, with its default icon and text restored first if showClientComingState had
        // replaced them.
        if (isOrderStored) {
            clientComingButton.visibility = GONE
        } else {
            if (clientComingPending) {
                clientComingPending = false
                setupClientComingButton()
            }
            clientComingButton.visibility = VISIBLE
        }
        topDivider.visibility = VISIBLE
        shareTripButton.visibility = GONE

        updateGuidelines()
        // The idle check runs only when isNotCancellable is false, which is exactly the case in
        // which cancel was hidden above.
        if (!OrderProvider.getInstance().isNotCancellable()) {
            notifyStatusIdle()
        }
        setButtonEnabled(cancelButton, canControlOrder())
        setButtonEnabled(chatButton, canControlOrder())
        setButtonEnabled(clientComingButton, canControlOrder())
    }

    // ---- Click Handlers ----
    private fun onAccelerationClick(v: View) {
        // In waiting mode the click becomes onWaitingClick and skips both the flap check and the
        // ownership check.
        val l = listener ?: return
        if (isListenerReady()) {
            l.onWaitingClick()
            return
        }
        // A visible flap or a non-owner order blocks acceleration. Only a call that gets past this
        // sends the app-start tracking and the click event.
        if (flapView.visibility == VISIBLE || !canControlOrder()) return
        l.onAccelerate()
        AnalyticsManager.getInstance().trackAppStart()
        postAccelerateClickEvent()
    }

    private fun onDriverCallClick(v: View) {
        if (flapView.visibility == VISIBLE) return
        listener?.onDriverCall()
    }

    private fun onCancelButtonClick(v: View) {
        if (flapView.visibility == VISIBLE) return
        requestCancel()
    }

    private fun onClientComingClick(v: View) {
        // The outcome depends on the order state. "crew_at_place" opens the listener's
        // crew-at-place flow and sends two analytics calls, "client_inside" calls onClientInside
        // with no analytics, and any other state does nothing.
        if (flapView.visibility == VISIBLE || !canControlOrder()) return
        if (isCrewAtPlace()) {
            listener?.onCrewAtPlaceClick()
            AnalyticsManager.getInstance().trackSupportOpened()
            postClientComingEvent()
        } else if (isClientInside()) {
            listener?.onClientInside()
        }
    }

    private fun onChatButtonClick(v: View) {
        // Chat opens only for the owner and only while the flap is hidden. The open event is
        // tracked after the listener call.
        if (flapView.visibility == VISIBLE || !canControlOrder()) return
        listener?.onChatOpen()
        postChatOpenEvent()
    }

    private fun onShareTripClick(v: View) {
        // Share trip is gated only by the provider flag, not by the flap or by ownership.
        if (OrderProvider.getInstance().isShareOrderEnabled()) {
            listener?.onShareTrip()
        }
    }

    // ---- Button Setup Methods ----
    private fun setupAccelerationButton() {
        // Each setup method sets the icon and caption and attaches the handler to the inner
        // clickable child rather than to the container. setButtonEnabled toggles that same child.
        val img = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        img?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))

        val text = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        text?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())

        val clickable = accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener { v -> onAccelerationClick(v) }
    }

    private fun setupDriverCallButton() {
        val img = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        img?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_phone))

        val text = driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
        text?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())

        val clickable = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener { v -> onDriverCallClick(v) }
    }

    private fun setupCancelButton() {
        val img = cancelButton.findViewById<ImageView>(R.id.order_button_image)
        // The enlarged padding compounds each time this runs. Here it runs once, from
        // setupClickListeners during init.
        img?.let {
            it.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            enlargePadding(it)
        }

        val text = cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
        text?.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())

        val clickable = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener { v -> onCancelButtonClick(v) }
    }

    private fun setupChatButton() {
        // The chat button has no icon set here; setChatIcon supplies it. Its clickable child uses
        // chat_button_clickable, which setButtonEnabled falls back to.
        val text = chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        text?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())

        val clickable = chatButton.findViewById<View>(R.id.chat_button_clickable)
        clickable?.setOnClickListener { v -> onChatButtonClick(v) }
    }

    private fun setupClientComingButton() {
        // This restores the default icon and text after showClientComingState has swapped in the
        // confirm or cancel look.
        val img = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        img?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming))

        val text = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        text?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())

        val clickable = clientComingButton.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener { v -> onClientComingClick(v) }
    }

    private fun setupShareTripButton() {
        // Only a click handler is wired here. showClientComingState sets the icon and text.
        val clickable = shareTripButton.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener { v -> onShareTripClick(v) }
    }

    // ---- UI Helper Methods ----
    private fun enlargePadding(iv: ImageView) {
        // Each side's padding is multiplied by 1.25 and truncated. For example, 8 px becomes 10
        // and 10 px becomes 12 (12.5 truncated).
        val scale = 1.25
        iv.setPadding(
            (iv.paddingLeft * scale).toInt(),
            (iv.paddingTop * scale).toInt(),
            (iv.paddingRight * scale).toInt(),
            (iv.paddingBottom * scale).toInt()
        )
        iv.requestLayout()
    }

    private fun shakeRoot() {
        // Sets the panel height to its content height minus 10.
        ViewAnimUtils.setHeightToContentPlus(this, -10)
    }

    private fun setButtonEnabled(button: ConstraintLayout, enabled: Boolean) {
        // The method does nothing unless the button is VISIBLE, so it must be called after the
        // stage sets visibility. A hidden button keeps whatever enabled look it had before.
        if (button.visibility != VISIBLE) return
        // A disabled button gets alpha 0.4, the plain round shape and the primary text colour. An
        // enabled button gets full alpha, the selector background and the resolved
        // order_state_buttons colour.
        button.alpha = if (enabled) 1.0f else 0.4f
        button.isEnabled = enabled
        button.isClickable = enabled
        // The lookup tries the order-button child first, then the chat child, so the chat button
        // is covered too.
        val clickable = button.findViewById<View>(R.id.order_button_clickable_back)
            ?: button.findViewById<View>(R.id.chat_button_clickable)
        if (clickable != null) {
            clickable.isEnabled = enabled
            clickable.isClickable = enabled
            clickable.setBackgroundResource(
                if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button
            )
        }
        val buttonText = button.findViewById<ConstrainedTextView>(R.id.button_text)
        if (buttonText != null) {
            if (enabled) {
                buttonText.setTextColor(ColorResolver.getColor(context, R.color.order_state_buttons))
            } else {
                buttonText.setTextColor(
                    ContextCompat.getColor(context, R.color.primary_text_color)
                )
            }
        }
    }

    fun resetCancelButton() {
        // This undoes requestCancel's dimming and disabling only. The background and text colour
        // set by setButtonEnabled are unchanged.
        cancelButton.alpha = 1.0f
        val clickable = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.isEnabled = true
            clickable.isClickable = true
        }
    }

    // ---- Guidelines ----
    private fun updateGuidelines() {
        // A 500 ms transition animates any guideline move. The layout params are written only when
        // the percent actually changes, which avoids an extra layout pass.
        TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))
        var lp = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startPercent = getStartGuidelinePercent()
        if (lp.guidePercent != startPercent) {
            lp.guidePercent = startPercent
            guidelineStart.layoutParams = lp
        }
        lp = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endPercent = getEndGuidelinePercent()
        if (lp.guidePercent != endPercent) {
            lp.guidePercent = endPercent
            guidelineEnd.layoutParams = lp
        }
    }

    private fun getStartGuidelinePercent(): Float {
        // Two visible buttons pull the row inward to 12%. Any other count uses 7%.
        return if (hasTwoVisibleButtons) 0.12f else 0.07f
    }

    private fun getEndGuidelinePercent(): Float {
        // This mirrors the start guideline: 88% for two visible buttons, otherwise 93%.
        return if (hasTwoVisibleButtons) 0.88f else 0.93f
    }

    // ---- Status View ----
    private fun showStatusView() {
        statusView.visibility = VISIBLE
    }

    private fun hideStatusView() {
        statusView.visibility = GONE
        // Clearing the text as well as hiding the view leaves no stale message for the next
        // fade-in.
        statusView.text = null
    }

    private fun showUnavailableStatus() {
        // The text is set before the fade-in, and the end listener forces VISIBLE once the
        // animation finishes.
        placeholder.visibility = GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        ViewTransitions.fadeVisibility(
            statusView, true,
            object : PropertyAnimation.EndListener {
                override fun onEnd() {
                    showStatusView()
                }
            }
        )
    }

    fun hideStatusAnimated() {
        // The text is cleared at once, before the fade-out; the view becomes GONE only when the
        // animation ends.
        statusView.text = null
        ViewTransitions.fadeVisibility(
            statusView, false,
            object : PropertyAnimation.EndListener {
                override fun onEnd() {
                    hideStatusView()
                }
            }
        )
    }

    // ---- Client Coming State ----
    fun showClientComingState(animate: Boolean) {
        // Mark as pending so we re-setup the button when it becomes visible again
        clientComingPending = true
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))
        }
        placeholder.visibility = GONE

        // The listener hears onClientComingShown once per cycle. Later calls skip it until
        // listenerNotified is cleared.
        val l = listener
        if (l != null && !listenerNotified) {
            listenerNotified = true
            l.onClientComingShown()
        }

        val buttonImage = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val buttonText = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        val orderProvider = OrderProvider.getInstance()
        // There are three branches. With the finished-order setting the button is shown as a
        // confirm action. Otherwise it is hidden, with its text cleared if cancel is still visible
        // or given the cancel look if it is not. This check reads cancel's visibility before this
        // method hides cancel below.
        if (AppSettings.isUseClientFinishedOrderState()) {
            clientComingButton.visibility = VISIBLE
            buttonImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm))
            buttonText?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else if (cancelButton.visibility != GONE) {
            clientComingButton.visibility = GONE
            buttonText?.text = null
        } else {
            clientComingButton.visibility = GONE
            buttonImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            buttonText?.setLimitedText(
                resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
            )
        }

        val controlled = canControlOrder()

        // Share trip appears only when sharing is enabled and the user owns the order.
        if (orderProvider.isShareOrderEnabled() && controlled) {
            val shareImg = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val shareText = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)
            shareImg?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_share_trip))
            shareText?.setLimitedText(resources.getText(R.string.share_trip_btn_text).toString())
            shareTripButton.visibility = VISIBLE
        } else {
            shareTripButton.visibility = GONE
        }

        // With no driver call, no chat and no finished-order setting, every action button is
        // removed. The divider drops to half alpha unless the flap is showing, and
        // hideActionButtons also collapses the client-coming button.
        if (!canCallDriver && !isChatEnabled && !AppSettings.isUseClientFinishedOrderState()) {
            cancelButton.visibility = GONE
            accelerationButton.visibility = GONE
            chatButton.visibility = GONE
            driverCallButton.visibility = GONE
            topDivider.visibility = VISIBLE
            if (topDivider.alpha != 0.5f && flapView.visibility != VISIBLE) {
                topDivider.alpha = 0.5f
            }
            hideActionButtons()
        } else {
            cancelButton.visibility = GONE
            accelerationButton.visibility = GONE
            chatButton.visibility = if (isChatEnabled) VISIBLE else GONE
            driverCallButton.visibility = if (canCallDriver) VISIBLE else GONE
        }

        // Enabling runs after all visibilities are final, so only the buttons left VISIBLE are
        // styled.
        setButtonEnabled(cancelButton, controlled)
        setButtonEnabled(chatButton, controlled)
        setButtonEnabled(clientComingButton, controlled)

        updateGuidelines()
        notifyStatusIdle()
    }

    fun hideClientComing(animate: Boolean) {
        if (animate) {
            // Without an explicit transition, TransitionManager uses its default transition.
            TransitionManager.beginDelayedTransition(root)
        }
        // Only the container's listener is cleared here. The handler from setupClientComingButton
        // sits on the inner clickable child.
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = GONE
        updateGuidelines()
    }

    fun hideButtonsSilently() {
        hideAllButtons()
    }

    fun hideButtons() {
        hideAllButtons()
    }

    fun showFlap() {
        // While the flap is VISIBLE the divider is INVISIBLE and most clicks are ignored.
        flapView.visibility = VISIBLE
        topDivider.visibility = INVISIBLE
    }

    fun hideFlap() {
        flapView.visibility = GONE
        // The divider returns at alpha 0.5, the same value showClientComingState uses.
        topDivider.visibility = VISIBLE
        topDivider.alpha = 0.5f
    }

    fun clearAccelerationText() {
        val buttonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // Formatting the template with a single space leaves the amount slot blank. The text is
        // set without colour, and its line count is left as it was.
        val emptyText = resources.getString(R.string.aucion_change_bnt_msg)
        if (buttonText != null) {
            val formatted = String.format(emptyText, " ")
            buttonText.text = formatted
        }
    }

    fun resetToUnavailable(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        // After the buttons are hidden, the unavailable message fades in, and the next
        // showClientComingState will notify the listener again.
        hideAllButtons()
        showUnavailableStatus()
        listenerNotified = false
    }

    fun closeOrderView() {
        // The order is unsubscribe, hide, listener reset, then the analytics close event.
        unsubscribeFromOrder()
        hideAllButtons()
        notifyListenerReset()
        AnalyticsManager.getInstance().trackOrderClosed()
    }

    private fun notifyListenerReset() {
        listener?.onReset()
    }

    fun clearListener() {
        // After this, clicks forward nowhere and isListenerReady is false, while canControlOrder
        // still follows the order.
        listener = null
    }

    fun clearOrderBinding() {
        unsubscribeFromOrder()
        hideAllButtons()
    }

    fun clearOrderAndReset() {
        unsubscribeFromOrder()
        hideAllButtons()
        resetButtonLayout()
    }

    fun setCurrentOrderId() {
        // The phone request is sent only for an active order with a positive id.
        val order = OrderProvider.getInstance().activeOrder ?: return
        val orderId = order.orderId
        if (orderId > 0) {
            OrderProvider.getInstance().sendOrderPhone(orderId.toString())
        }
    }

    fun hasDriverPhone(): Boolean {
        // A null or empty phone counts as absent.
        return !TextUtils.isEmpty(getDriverPhone())
    }

    fun hasVtmContact(): Boolean {
        val vtmInGroup: VtmInfo? = VtmSelector.getInstance().selectedVtmInGroup
        // The contact counts only when the company name for the selected group entry is non-empty.
        return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getCompanyName(vtmInGroup))
    }

    private fun getDriverPhone(): String? {
        val crewInfo: CrewInfo? = getAssignedCrew()
        return crewInfo?.driverPhone
    }

    private fun getAssignedCrew(): CrewInfo? {
        val order = OrderProvider.getInstance().activeOrder ?: return null
        // Returns no crew for a null state, "new" or "driver_refused". Any other state returns the
        // order's assigned crew, which may itself be null.
        val state = OrderProvider.getInstance().activeOrder?.state
        return if (state == null || state == "new" || state == "driver_refused") {
            null
        } else order.assignedCrew
    }

    fun updateAccelerationVisibility() {
        // Uses updatedOrder's crew type, but shouldShowAcceleration still reads the active order.
        // With no updated order nothing changes, not even the guidelines.
        val order = OrderProvider.getInstance().updatedOrder
        if (order != null) {
            val requirements =
                RequirementsRepository.getInstance().loadCrewRequirements(order.usedCrewType)
            // Both checks must pass. For example, shouldShowAcceleration true but empty
            // requirements for the updated crew type gives GONE.
            if (shouldShowAcceleration) {
                accelerationButton.visibility =
                    if (requirements != null && !requirements.isEmpty()) VISIBLE else GONE
            } else {
                accelerationButton.visibility = GONE
            }
            updateGuidelines()
        }
    }

    fun setShareTripEnabled(enabled: Boolean) {
        // Like every setButtonEnabled call, this has no effect while share trip is not VISIBLE.
        setButtonEnabled(shareTripButton, enabled)
    }

    fun enableButtons() = setButtonsEnabled(true)

    fun disableButtons() = setButtonsEnabled(false)

    private fun setButtonsEnabled(enabled: Boolean) {
        // Owner-only buttons stay disabled for someone else's order; driver call and share trip
        // follow the flag alone.
        val controlled = enabled && canControlOrder()
        // Only buttons that are currently VISIBLE change, because setButtonEnabled skips the
        // others.
        setButtonEnabled(cancelButton, controlled)
        setButtonEnabled(accelerationButton, controlled)
        setButtonEnabled(chatButton, controlled)
        setButtonEnabled(clientComingButton, controlled)
        setButtonEnabled(driverCallButton, enabled)
        setButtonEnabled(shareTripButton, enabled)
    }

    /** The placeholder row stands in for the buttons while the order's state is loading. */
    fun setProgressVisible(visible: Boolean) {
        placeholder.visibility = if (visible) VISIBLE else GONE
    }

    fun setChatButtonVisible(visible: Boolean) {
        // Unlike the stage methods, this does not apply ownership enabling to the chat button.
        chatButton.visibility = if (visible) VISIBLE else GONE
        updateGuidelines()
    }

    fun clearChatBadge() {
        msgCount.text = null
        // INVISIBLE keeps the badge's space, so the chat button's layout does not shift.
        msgCount.visibility = INVISIBLE
    }

    fun setChatIcon(drawable: Drawable?) {
        val orderProvider = OrderProvider.getInstance()
        // The icon is applied only while chat is enabled and the order's state allows it. A null
        // drawable clears the image.
        if (orderProvider.canUseChat() && isChatAvailableForOrder) {
            val chatImage = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            chatImage?.setImageDrawable(drawable)
        }
    }

    fun disableDriverCall() {
        // Only the clickable child and the icon alpha change here. The container alpha and text
        // colour that setButtonEnabled manages stay as they were.
        val dcBack = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        dcBack?.isEnabled = false
        val dcImage = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        dcImage?.alpha = 0.4f
    }

    /**
     * Restores driver call button interactivity and resets to opaque icon.
     */
    fun enableDriverCall() {
        val dcBack = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        dcBack?.isEnabled = true
        val dcImage = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        dcImage?.alpha = 1.0f
    }

    fun resetMinHeight() {
        // A minimum height of 0 lets the panel shrink to its content.
        root.minimumHeight = 0
        requestLayout()
    }

    fun setMinHeightFromResources() {
        // The dimension is truncated to whole pixels.
        root.minimumHeight = resources.getDimension(
            R.dimen.order_control_buttons_bottom_min_height
        ).toInt()
        requestLayout()
    }

    private fun bindViews() {
        // This must run after inflation, since every id is looked up in the freshly inflated
        // layout.
        root = findViewById(R.id.root)
        topDivider = findViewById(R.id.top_divider)
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        accelerationButton = findViewById(R.id.acceleration_button)
        chatButton = findViewById(R.id.chat_button)
        msgCount = findViewById(R.id.msg_count)
        clientComingButton = findViewById(R.id.client_coming_button)
        shareTripButton = findViewById(R.id.share_trip_button)
        guidelineStart = findViewById(R.id.guideline_0)
        guidelineEnd = findViewById(R.id.guideline_1)
        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    private fun setupClickListeners() {
        // Each setup runs once, at construction.
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
    }

    private fun styleMsgCount() {
        // The cast throws ClassCastException if the resource is not a GradientDrawable. setColor
        // fills the badge with the accent colour.
        val background = ContextCompat.getDrawable(
            context, R.drawable.requirements_count_background
        ) as GradientDrawable
        background.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.setBackground(background)
        msgCount.postInvalidate()
    }

    private fun notificationController(): Unit {
        // The layout is inflated into this view with attachToRoot true. Binding, click wiring and
        // badge styling then follow in that required order.
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        bindViews()
        setupClickListeners()
        styleMsgCount()
    }

    init {
        // Runs after the property initialisers above, so listener and the flags already hold their
        // defaults.
        notificationController()
    }
}
