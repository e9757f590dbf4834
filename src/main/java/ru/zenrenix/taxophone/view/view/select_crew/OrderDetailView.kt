/*
 * Shows the active order in one scrolling panel: route, tariff and estimated cost, a payment
 * breakdown of up to three lines, requirements, pre-order time, comment, phone, flight number,
 * status text and the assigned crew. Construction inflates the layout, binds the views, sets
 * titles and tap handlers, and runs a first fill. refreshContent reruns the update methods, which
 * read order, payment, crew type and requirement state from shared singletons. Taps pass
 * permission checks, may log an analytics event, and then go to an OrderDetailListener that does
 * the editing. The mutable state is editAllowed, a one-second status ticker and a sub-status
 * animator; clearViews releases the last two.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import analytics.AnalyticsManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import animation.SubStatusAnimator
import app.maskedtext.MaskedText
import parser.PhoneSlotParser
import phone.mask.DefaultPhoneSlots
import phone.mask.PhoneSlot
import auth.AuthManager
import base.BaseView
import clientinfo.ClientInfoManager
import app.tracking.CrewTypesCache
import app.format.AmountFormatter
import app.format.DecimalFormats
import app.format.NumberUtils
import format.OrderDateUtils
import io.reactivex.Flowable
import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import app.language2.LanguageManager
import app.order.OrderProvider
import app.orders.AppSettings
import app.orders2.PaymentController
import requirements.RequirementsRepository
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import ordertime.TimeProvider

/**
 * Takes a context and an attribute set so the view can be inflated from XML. All setup runs from
 * the init block, so each lateinit view field is bound before any public method can be called.
 */
class OrderDetailView(
    context: Context,
    attrs: AttributeSet?
) : BaseView(context, attrs) {

    /**
     * Scroll container watched by setupScrollListener. The listener hears about this container's
     * scroll range, not the outer view's. Like every view field below, it is bound once by
     * findViews; after that the update methods only change text and visibility.
     */
    lateinit var scrollView: NestedScrollView
    lateinit var rootView: ConstraintLayout

    //region Views
    lateinit var trackTitleTextView: TextView
    lateinit var trackEditImageView: ImageView
    lateinit var trackClickable: View
    lateinit var ordersAddressView: OrdersHistoryAddressView

    lateinit var tariffTitleTextView: TextView
    lateinit var tariffEditImageView: ImageView
    lateinit var tariffClickable: View
    lateinit var tariffNameTextView: TextView
    lateinit var orderCostTextView: TextView

    lateinit var paymentTitleTextView: TextView
    lateinit var paymentFirstLineTextView: TextView
    lateinit var paymentSecondLineTextView: TextView
    lateinit var paymentThirdLineTextView: TextView
    lateinit var paymentFirstValueTextView: TextView
    lateinit var paymentSecondValueTextView: TextView
    lateinit var paymentThirdValueTextView: TextView
    /**
     * Value cell that spans the first two payment lines. bindClientPaymentFirstTwo writes the
     * client price here, and some branches then hide the first line's own value cell so that only
     * this one shows an amount.
     */
    lateinit var paymentComboValueTextView: TextView
    /**
     * Value cell that spans the second and third payment lines. The two client bindings used when
     * a bonus occupies line one write the price here.
     */
    lateinit var paymentCombo2ValueTextView: TextView
    lateinit var paymentClickable: View
    lateinit var paymentIcon: ImageView
    lateinit var paymentDivider: View

    lateinit var requirementsTitleTextView: TextView
    lateinit var requirementsEditImageView: ImageView
    lateinit var requirementsLayout: LinearLayout
    lateinit var requirementsDivider: View
    lateinit var requirementsClickable: View

    lateinit var preOrderTitleTextView: TextView
    lateinit var preOrderTimeEditImageView: ImageView
    lateinit var preOrderDateTimeTextView: TextView
    lateinit var preOrderDivider: View

    lateinit var commentTitleTextView: TextView
    lateinit var commentEditImageView: ImageView
    lateinit var commentContentTextView: TextView
    lateinit var commentClickable: View
    lateinit var commentDivider: View

    lateinit var phoneTitleTextView: TextView
    lateinit var phoneEditImageView: ImageView
    lateinit var phoneContentTextView: TextView
    lateinit var phoneClickable: View
    lateinit var phoneDivider: View

    lateinit var statusMessage: TextView
    lateinit var subStatusMessage: TextView
    lateinit var crewInfoView: CrewInfoView
    lateinit var crewInfoDivider: View

    lateinit var partnerTitleTextView: TextView
    lateinit var partnerClickable: View
    lateinit var partnerDivider: View
    lateinit var partnerInfoImageView: ImageView

    lateinit var flightNumberIcon: ImageView
    lateinit var flightNumberTitleTextView: TextView
    lateinit var flightNumberNumberTextView: TextView
    lateinit var flightNumberClickableView: View
    //endregion

    var listener: OrderDetailListener? = null

    /**
     * Set to true by allowEdit. When edit permission holds, updateRequirementsAndState also sets
     * it: true for state "new", and false for the moving, crew-assigned, at-place, in-queue and
     * client-inside states. Any other state leaves it as is. The tap handlers and
     * updateClickableStates read it.
     */
    private var editAllowed = false

    /**
     * Non-null while the ticker started by startAutoSearchTimer is subscribed. The null check
     * there prevents a second ticker. resetStatusMessage disposes the ticker and clears this
     * field.
     */
    private var autoSearchDisposable: Disposable? = null
    /**
     * Created by updateStatusMessage when the crew is at the place, and bound to the two status
     * text views. It is released and nulled when the order leaves that state or in clearViews, so
     * at most one exists at a time.
     */
    private var subStatusAnimator: SubStatusAnimator? = null

    /**
     * Because this is true, the final branch of setPaymentOptionsWithoutBonus binds a cash line
     * even when cashSum is zero, so that branch always shows a cash line.
     */
    private val alwaysShowCash = true

    /**
     * The callbacks carry no data; the host reads the order state itself. isCrewHidden is queried
     * on each refresh by updateCrewInfo and updatePartnerVisibility, and a null listener counts as
     * not hidden. onScrollPositionChanged receives canScrollDown as its first argument and
     * canScrollUp as its second. The remaining methods are requests fired from tap handlers only
     * after this view's own checks pass.
     */
    interface OrderDetailListener {
        fun isCrewHidden(): Boolean
        fun onTrackEditRequested()
        fun onFlightNumberEditRequested()
        fun onPreOrderTimeEditRequested()
        fun onPaymentEditRequested()
        fun onCommentEditRequested()
        fun onScrollPositionChanged(atBottom: Boolean, atTop: Boolean)
        fun onPartnerInfoRequested()
        fun onTariffEditRequested()
        fun onPhoneEditRequested()
        fun onRequirementsEditRequested()
    }

    /**
     * Runs before a listener can be assigned, so the first fill skips the listener-driven parts.
     * Crew info, the partner row and the status text appear only after refreshContent.
     */
    init {
        initViews()
    }

    /**
     * Order matters here. Views must be bound before titles or handlers touch them, and
     * setupClickListeners reads canEditOrder once at this moment. The update calls that follow are
     * a subset of refreshContent; they leave out the crew, partner, status, clickable-state and
     * edit-icon passes.
     */
    private fun initViews() {
        // Attaching to this view makes the layout's views its children, which is what lets the
        // findViewById calls that follow find them.
        LayoutInflater.from(context).inflate(R.layout.layout_order_detail_view, this, true)

        findViews()
        setTitles()

        setupClickListeners()
        updateOrdersAddress()
        updateTariffName()
        updateOrderCost()
        updatePaymentVisibility()

        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updateFlightNumberViews()

        updatePhoneViews()

        setupScrollListener()
        setPartnerArrowIcon()
    }

    /**
     * Binds each view field from the inflated layout by id. Only the pre-order tap area is looked
     * up elsewhere, directly in setupClickListeners.
     */
    private fun findViews() {
        scrollView = findViewById(R.id.scroll)
        rootView = findViewById(R.id.root)

        trackTitleTextView = findViewById(R.id.track_title)
        trackEditImageView = findViewById(R.id.track_edit_icon)
        trackClickable = findViewById(R.id.track_clickable)
        ordersAddressView = findViewById(R.id.address_view)

        tariffTitleTextView = findViewById(R.id.tariff_title)
        tariffEditImageView = findViewById(R.id.tariff_edit_icon)
        tariffClickable = findViewById(R.id.tariff_clickable)
        tariffNameTextView = findViewById(R.id.tariff_name)
        orderCostTextView = findViewById(R.id.order_cost)

        paymentTitleTextView = findViewById(R.id.payment_title)
        paymentFirstLineTextView = findViewById(R.id.payment_0_line_title)
        paymentSecondLineTextView = findViewById(R.id.payment_1_line_title)
        paymentThirdLineTextView = findViewById(R.id.payment_2_line_title)
        paymentFirstValueTextView = findViewById(R.id.payment_0_line_value)
        paymentSecondValueTextView = findViewById(R.id.payment_1_line_value)
        paymentThirdValueTextView = findViewById(R.id.payment_2_line_value)
        paymentComboValueTextView = findViewById(R.id.payment_0_1_line_value)
        paymentCombo2ValueTextView = findViewById(R.id.payment_1_2_line_value)
        paymentClickable = findViewById(R.id.payment_clickable)
        paymentIcon = findViewById(R.id.payment_edit_icon)
        paymentDivider = findViewById(R.id.payment_divider)

        requirementsTitleTextView = findViewById(R.id.requirements_title)
        requirementsEditImageView = findViewById(R.id.requirements_icon)
        requirementsLayout = findViewById(R.id.order_requirements)
        requirementsDivider = findViewById(R.id.requirements_divider)
        requirementsClickable = findViewById(R.id.requirements_clickable)

        preOrderTitleTextView = findViewById(R.id.pre_order_title)
        preOrderTimeEditImageView = findViewById(R.id.pre_order_edit_icon)
        preOrderDateTimeTextView = findViewById(R.id.pre_order_date_time)
        preOrderDivider = findViewById(R.id.pre_order_divider)

        commentTitleTextView = findViewById(R.id.comment_title)
        commentEditImageView = findViewById(R.id.comment_edit_icon)
        commentContentTextView = findViewById(R.id.comment_content)
        commentClickable = findViewById(R.id.comment_clickable)
        commentDivider = findViewById(R.id.comment_divider)

        phoneTitleTextView = findViewById(R.id.phone_title)
        phoneEditImageView = findViewById(R.id.phone_edit_icon)
        phoneContentTextView = findViewById(R.id.phone_content)
        phoneClickable = findViewById(R.id.phone_clickable)
        phoneDivider = findViewById(R.id.phone_divider)

        statusMessage = findViewById(R.id.detail_status_message)
        subStatusMessage = findViewById(R.id.sub_status_message)
        crewInfoView = findViewById(R.id.detail_crew_info_view)
        crewInfoDivider = findViewById(R.id.crew_info_view_divider)

        partnerTitleTextView = findViewById(R.id.partner_info_title)
        partnerClickable = findViewById(R.id.partner_info_clickable)
        partnerDivider = findViewById(R.id.partner_info_divider)
        partnerInfoImageView = findViewById(R.id.partner_info_title_arrow)

        flightNumberIcon = findViewById(R.id.flight_number_icon)
        flightNumberTitleTextView = findViewById(R.id.flight_number_title)
        flightNumberNumberTextView = findViewById(R.id.flight_number_number)
        flightNumberClickableView = findViewById(R.id.flight_number_clickable)
    }

    /**
     * Sets fixed section titles. The comment title is the only computed one: it is a hint string
     * with its ellipsis stripped.
     */
    private fun setTitles() {
        trackTitleTextView.setText(R.string.order_detail_track_title)
        tariffTitleTextView.setText(R.string.order_detail_tariff_title)
        paymentTitleTextView.setText(R.string.order_detail_payments_title)
        requirementsTitleTextView.setText(R.string.requirements_views_list_title)
        preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title)
        commentTitleTextView.text = getCommentTitle()
        phoneTitleTextView.setText(R.string.menu_select_other_phone_desc)
        partnerTitleTextView.setText(R.string.transporter_view_header)
    }

    private fun setupClickListeners() {
        // Captured once, when the handlers are installed, and used by five of the handlers below.
        // The track, requirements and pre-order handlers use it only to decide whether to notify
        // the listener after logging. The comment and phone handlers require both this value and a
        // live canEditOrder check, so their taps stay ignored for the life of this view if editing
        // was off at construction.
        val canEditOrder = OrderProvider.getInstance().canEditOrder()

        trackClickable.setOnClickListener {
            val crewType = getSelectedCrewType()
            // The track tap passes this gate when no crew type is selected. It also passes when
            // the selected type is normal or bus, delivery, super group or hidden, and the order
            // is not an auction. Example: a null crew type passes even for an auction, and then
            // canEditTrack rejects it.
            val isTrackClickable = (crewType != null && !isAuction() &&
                    (crewType.isNormalOrBusType() || crewType.isDeliveryType() || crewType.isSuperGroup() || crewType.isHidden())) ||
                    crewType == null

            // The destination rule is waived once editAllowed is set. On success an analytics
            // event is always logged, but the listener is notified only if editing was allowed
            // when the handlers were installed.
            if (isTrackClickable && canEditTrack() &&
                (!PaymentController.getInstance().isDestinationRequired() || editAllowed) && isOrderOwner()
            ) {
                openAddressEdit()
                if (canEditOrder) listener?.onTrackEditRequested()
            }
        }
        tariffClickable.setOnClickListener {
            if (OrderProvider.getInstance().canEditCrewType() && !isAuction()) {
                // The tariff tap needs at least one crew type in the filtered cache. A null cache
                // result or an empty list counts as none.
                val types = CrewTypesCache.getInstance().getFilteredCrewTypes()
                val isTariffClickable = types?.getCrewTypes()?.isNotEmpty() == true

                if (isTariffClickable && isOrderOwner()) {
                    openCrewTypeEdit()
                    listener?.onTariffEditRequested()
                }
            }
        }
        // Logs the same analytics event name as a tariff tap, then asks the listener to edit
        // payment. No owner or editAllowed check applies here.
        paymentClickable.setOnClickListener {
            if (PaymentController.getInstance()
                    .isPaymentTypeAllowed() && !isAuction() && OrderProvider.getInstance().canEditPayments()
            ) {
                openCrewTypeEditFromPayment()
                listener?.onPaymentEditRequested()
            }
        }
        requirementsClickable.setOnClickListener {
            // onRequirementsEditRequested is called once, after the event, when canEditOrder
            // holds.
            if (hasRequirementsForCrew() && editAllowed && isOrderOwner() && !isAuction()) {
                openRequirementsEdit()
                if (canEditOrder) listener?.onRequirementsEditRequested()
            }
        }
        findViewById<View>(R.id.pre_order_date_time_clickable).setOnClickListener {
            // A prior order may have its time edited without editAllowed; any other order requires
            // editAllowed. isPreOrderEditable itself already requires a prior order, owner rights
            // and live edit permission.
            if (isPreOrderEditable() && !isAuction() && (isPriorOrder() || editAllowed)) {
                // onPreOrderTimeEditRequested is likewise called once, after the event, when
                // canEditOrder holds.
                openTimeEdit()
                if (canEditOrder) listener?.onPreOrderTimeEditRequested()
            }
        }
        commentClickable.setOnClickListener {
            // Both the live canEditOrder and the value captured at install must hold, along with
            // editAllowed and ownership. The comment tap logs no analytics event.
            if (OrderProvider.getInstance().canEditOrder() && !isAuction()
                && editAllowed && isOrderOwner() && canEditOrder
            ) {
                listener?.onCommentEditRequested()
            }
        }
        phoneClickable.setOnClickListener {
            // Same gate as the comment tap, applied to the phone edit request.
            if (OrderProvider.getInstance().canEditOrder() && !isAuction()
                && editAllowed && isOrderOwner() && canEditOrder
            ) {
                listener?.onPhoneEditRequested()
            }
        }

        partnerClickable.setOnClickListener {
            // The partner row answers taps only while the assigned crew has driver or partner
            // info, or its crew type uses a client agreement. No edit permission is involved.
            if (hasCrewInformationForTransporterView()) {
                listener?.onPartnerInfoRequested()
            }
        }

        flightNumberClickableView.setOnClickListener {
            // The flight number tap needs the feature to be allowed, ownership, a prior order not
            // yet converted to a current one, and live edit permission. editAllowed plays no part.
            if (OrderProvider.getInstance()
                    .isFlightNumberAllowed() && isOrderOwner() && isPriorNotConverted() && OrderProvider.getInstance()
                    .canEditOrder()
            ) {
                listener?.onFlightNumberEditRequested()
            }
        }
    }

    private fun setupScrollListener() {
        // Every scroll step re-reports the position, so the listener receives many repeated calls
        // during a fling.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            updateScrollState()
        }
    }

    private fun updateScrollState() {
        // Directions follow View.canScrollVertically, where a positive value means down. Examples:
        // at the top of long content the listener gets (true, false), at the bottom (false, true),
        // and in the middle (true, true).
        val canScrollDown = scrollView.canScrollVertically(1)
        val canScrollUp = scrollView.canScrollVertically(-1)
        // A view that cannot scroll at all is reported as scrollable down
        listener?.onScrollPositionChanged(if (canScrollDown || canScrollUp) canScrollDown else true, canScrollUp)
    }

    /**
     * Reuses the comment input hint as the section title, with every ellipsis character removed. A
     * hint without one is returned unchanged.
     */
    private fun getCommentTitle(): String {
        var title =
            resources.getString(R.string.finish_order_comment_hint)
        if (title.contains("…")) {
            title = title.replace("…".toRegex(), "")
        }

        return title
    }

    /**
     * With no active order this returns false, which leaves the auction-gated taps open.
     */
    private fun isAuction(): Boolean {
        val order = OrderProvider.getInstance().getActiveOrder()
        return order?.isAuction() ?: false
    }

    /**
     * True only for a positive card sum whose pay system is none of the three excluded in the
     * condition. A null pay system, CARD and SBER_PAY all count as card. Example: cardSum 100.0
     * with a null paySystem gives true, while cardSum 0.0 gives false whatever the system.
     */
    private fun hasCardPayment(params: OrderStatisticsView.InvoiceParams): Boolean {
        var hasCard = false
        if (params.cardSum > 0.0) {
            val paySystem = params.paySystem
            if (paySystem != OrdersHistoryItem.PaySystem.GOOGLE_PAY &&
                paySystem != OrdersHistoryItem.PaySystem.APPLE_PAY &&
                paySystem != OrdersHistoryItem.PaySystem.QR
            ) {
                hasCard = true
            }
        }
        return hasCard
    }

    /**
     * Decides whether the requirements section can be edited. Returns false when there is no
     * active order.
     */
    private fun hasRequirementsForCrew(): Boolean {
        val order = OrderProvider.getInstance().getActiveOrder()
        if (order != null) {
            val groupId = order.getCrewGroupId()
            // A positive group id must resolve to a cached crew type. An unknown id gives false
            // rather than falling back to FakeCrewType.
            if (groupId > 0) {
                val types = CrewTypesCache.getInstance().findCrewType(groupId)
                if (types != null) {
                    val requirements =
                        RequirementsRepository.getInstance().getRequirementsCopy(types)
                    return requirements != null && requirements.isNotEmpty()
                }
            } else {
                // Показываем требования из FakeCrewType, если основной тип не задан
                val requirements =
                    RequirementsRepository.getInstance().getRequirementsCopy(FakeCrewType())
                return requirements != null && requirements.isNotEmpty()
            }
        }
        return false
    }

    /**
     * Any one of three sources is enough: non-empty driver info, non-empty partner info, or a crew
     * type that uses a client agreement. Without an active order or an assigned crew it returns
     * false.
     */
    private fun hasCrewInformationForTransporterView(): Boolean {
        val order = OrderProvider.getInstance().getActiveOrder()
        if (order != null) {
            val crewInfo = order.getAssignedCrew()

            if (crewInfo != null) {
                val driverInfo = crewInfo.getDriverInfo()
                val extraInfo = crewInfo.getPartnerInfo()
                val crewGroupId = order.getCrewGroupId()
                val crewType = CrewTypesCache.getInstance().findCrewType(crewGroupId)

                return (driverInfo != null && driverInfo.isNotEmpty()) ||
                        (extraInfo != null && extraInfo.isNotEmpty()) ||
                        (crewType != null && crewType.isUseClientAgreement())
            }
        }
        return false
    }

    /**
     * True only for a non-auction active order whose state string is exactly "crew_at_place".
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderProvider.getInstance().getActiveOrder()
        return order?.let {
            (it.getState() != null && !it.isAuction() && it.getState() == "crew_at_place")
        } ?: false
    }

    /**
     * The selected crew type decides. The app-wide setting applies only when no crew type is
     * selected.
     */
    private fun isEstimateFinal(): Boolean {
        val selectedCrewType: CrewType? = getSelectedCrewType()
        return selectedCrewType?.isEstimateIsFinal() ?: AppSettings.isEstimateFinal()
    }

    /**
     * Returns true when there is no active order, so owner-gated checks pass when there is no
     * order to compare against.
     */
    private fun isOrderOwner(): Boolean {
        val currentOrder = OrderProvider.getInstance().getActiveOrder()
        return currentOrder == null || currentOrder.isOrderOwner()
    }

    /**
     * Defaults to showing the estimate when no crew type is selected. When this is false,
     * formatAmount and the payment line binders blank every amount.
     */
    private fun needToShowEstimate(): Boolean {
        val selectedCrewType: CrewType? = getSelectedCrewType()

        return selectedCrewType?.needToShowEstimate() ?: true
    }

    /**
     * Reads getUpdatedOrder, whereas updateTariffName looks its type up from getActiveOrder.
     * Returns null without an updated order, or when the cache has no type for the order's group
     * id.
     */
    private fun getSelectedCrewType(): CrewType? {
        val order = OrderProvider.getInstance().getUpdatedOrder()
        if (order != null) {
            // A null group id is looked up as 0.
            val crewGroupId: Int = order.getCrewGroupId() ?: 0
            return CrewTypesCache.getInstance().findCrewType(crewGroupId)
        }

        return null
    }

    /**
     * The divider is shown exactly when the crew card is hidden, so one of the two always
     * separates this block. With no listener set, the crew is treated as visible.
     */
    private fun updateCrewInfo() {
        val isCrewHidden: Boolean = listener?.isCrewHidden() ?: false
        if (isCrewHidden) {
            crewInfoView.visibility = GONE
            crewInfoDivider.visibility = VISIBLE
            return
        }

        val order = OrderProvider.getInstance().getActiveOrder()

        if (order != null) {
            val crew = order.getAssignedCrew()

            if (crew != null) {
                crewInfoView.setAvailableCrew(crew)
                crewInfoView.refreshContent()
                crewInfoView.visibility = VISIBLE
                crewInfoDivider.visibility = GONE
                return
            }
        }

        crewInfoView.visibility = GONE
        crewInfoDivider.visibility = VISIBLE
    }

    /**
     * All four partner views change together. They show only when the crew is not hidden, an
     * active order exists, and hasCrewInformationForTransporterView finds something to show.
     */
    private fun updatePartnerVisibility() {
        val isCrewHidden: Boolean = listener?.isCrewHidden() ?: false
        if (isCrewHidden) {
            partnerTitleTextView.visibility = GONE
            partnerClickable.visibility = GONE
            partnerDivider.visibility = GONE
            partnerInfoImageView.visibility = GONE
        } else {
            val order = OrderProvider.getInstance().getActiveOrder()
            if (order != null && hasCrewInformationForTransporterView()) {
                partnerTitleTextView.visibility = VISIBLE
                partnerClickable.visibility = VISIBLE
                partnerDivider.visibility = VISIBLE
                partnerInfoImageView.visibility = VISIBLE
            } else {
                partnerTitleTextView.visibility = GONE
                partnerClickable.visibility = GONE
                partnerDivider.visibility = GONE
                partnerInfoImageView.visibility = GONE
            }
        }
    }

    /**
     * Picks one of three texts for the active order: the pre-order acceptance message, the ticking
     * auto-search message, or the crew status text. While the crew is at the place, a sub-status
     * line is shown as well. Without an active order nothing changes.
     */
    private fun updateStatusMessage() {
        val order = OrderProvider.getInstance().getActiveOrder()

        if (order != null) {
            // A prior order stops any running ticker first, then shows the acceptance message with
            // the formatted departure time.
            if (order.isPrior()) {
                resetStatusMessage()

                statusMessage.text =
                    context.getString(R.string.pre_order_accepted_message,
                        OrderDateUtils.formatOrderTime(order, true))
            } else if (order.isAutoSearchState()) {
                // The auto-search branch returns before resetStatusMessage, so a running ticker is
                // kept rather than restarted.
                statusMessage.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE)
                startAutoSearchTimer()
                return
            } else {
                // On entering crew-at-place, the animator is built once, the sub-status line is
                // shown, and the status line's top padding is set to micro_margin. Later refreshes
                // in the same state skip this while the animator exists.
                if (isCrewAtPlace()) {
                    if (subStatusAnimator == null && !order.getState().isNullOrEmpty()) {
                        subStatusAnimator = SubStatusAnimator().apply {
                            bind(statusMessage, subStatusMessage)
                        }

                        subStatusMessage.visibility = VISIBLE
                        statusMessage.setPaddingRelative(
                            statusMessage.paddingStart,
                            resources.getDimension(R.dimen.micro_margin).toInt(),
                            statusMessage.paddingEnd,
                            statusMessage.paddingBottom
                        )
                    }
                } else {
                    // Leaving crew-at-place releases the animator and undoes the padding and the
                    // sub-status line, so the next entry starts fresh.
                    subStatusAnimator?.release()
                    subStatusAnimator = null

                    statusMessage.setPaddingRelative(
                        statusMessage.paddingStart,
                        0,
                        statusMessage.paddingEnd,
                        statusMessage.paddingBottom
                    )
                    statusMessage.text = crewInfoView.getOrderStatusText(
                        order.getState(),
                        order,
                        "%s %s"
                    )
                    subStatusMessage.text = null
                    subStatusMessage.visibility = GONE
                }
                // Stops any ticker left from an earlier auto-search state before the text is set,
                // so a pending tick cannot overwrite the crew status a second later. It also
                // resets the line spacing that the ticker changed.
                resetStatusMessage()

                statusMessage.text =
                    crewInfoView.getOrderStatusText(
                        order.getState(),
                        order,
                        "%s %s"
                    )
            }
        }
    }

    /**
     * Built fresh on each tick so the time suffix advances. When the provider reports a suggested
     * crew, the suggested-crew text replaces the standard auto-search text.
     */
    private fun getAutoSearchMessage(): Spannable {
        val timeSuffix = getTimeSuffix()
        val isSuggestedCrew = OrderProvider.getInstance().isCrewSuggested()
        var autoSearchMessage = ""
        if (isSuggestedCrew) {
            autoSearchMessage = resources.getString(R.string.suggested_crew_msg)
        } else {
            autoSearchMessage = resources.getString(R.string.order_list_state_auto_search)
        }
        return buildAutoSearchSpannable(autoSearchMessage, timeSuffix)
    }

    /**
     * Colours only the trailing suffix. Example: a 20-character message and a 6-character suffix
     * give a 26-character string with the span over indices 20 to 26. If either part is empty, the
     * message is returned uncoloured and without the suffix.
     */
    private fun buildAutoSearchSpannable(message: String, timeSuffix: String): Spannable {
        if (message.isNotEmpty() && timeSuffix.isNotEmpty()) {
            val fullMessage = message + timeSuffix

            val spannable = SpannableString(fullMessage)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either
            // end of the span.
            spannable.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.order_history_text_color
                    )
                ),
                fullMessage.length - timeSuffix.length,
                fullMessage.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return spannable
        }

        return SpannableString(message)
    }

    /**
     * The suffix text comes entirely from TimeProvider. An empty value makes
     * buildAutoSearchSpannable return the message without colouring.
     */
    private fun getTimeSuffix(): String {
        return TimeProvider.getInstance().getTimeSuffix()
    }

    /**
     * Starts the once-a-second refresh of the auto-search message unless one is already
     * subscribed. It keeps running until resetStatusMessage disposes it, which happens on every
     * status update outside the auto-search branch and in clearViews.
     */
    private fun startAutoSearchTimer() {
        if (autoSearchDisposable == null) {
            // interval emits at once and then every second on RxJava's computation scheduler, so
            // getAutoSearchMessage runs there. onBackpressureDrop discards ticks the consumer has
            // not requested instead of failing. Only the view update is moved to the main thread.
            val autoSearchFlowable =
                Flowable.interval(0L, 1L, TimeUnit.SECONDS).onBackpressureDrop()
                    .flatMap { _: Long -> getAutoSearchMessageFlowable() }
                    .observeOn(AndroidSchedulers.mainThread())

            // Each tick replaces the whole text, sets micro_margin line spacing (which
            // resetStatusMessage sets back to zero) and makes the status line visible.
            autoSearchDisposable = autoSearchFlowable.subscribe(
                { message: Spannable ->
                    statusMessage.setText(message, TextView.BufferType.SPANNABLE)
                    statusMessage.setLineSpacing(resources.getDimension(R.dimen.micro_margin), 1.0f)
                    statusMessage.visibility = VISIBLE
                },
                { throwable: Throwable -> throwable.printStackTrace() }
            )
        }
    }

    /**
     * defer wraps a fresh fromCallable for each subscription, so flatMap builds a new message on
     * every tick instead of reusing one.
     */
    private fun getAutoSearchMessageFlowable(): Flowable<Spannable> {
        return Flowable.defer { Flowable.fromCallable { getAutoSearchMessage() } }
    }

    /**
     * Always puts the address view in STATUS mode and hands it the updated order before redrawing.
     */
    private fun updateOrdersAddress() {
        val updatedOrder = OrderProvider.getInstance().getUpdatedOrder()
        if (updatedOrder != null) {
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(updatedOrder)
        } else {
            // With no updated order, the chat manager is reset and the order is read again. The
            // second read may still be null and is passed on as is.
            OrderProvider.getInstance().resetChatManager()

            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(OrderProvider.getInstance().getUpdatedOrder())
        }
        ordersAddressView.updateView()
    }

    /**
     * Sets the enabled flags of the tap areas from current permissions. editAllowed here is the
     * value from before this refresh, because refreshContent calls updateRequirementsAndState
     * later; the tap handlers recheck their own conditions anyway. The payment, pre-order and
     * flight-number areas are not touched.
     */
    private fun updateClickableStates() {
        val selectedCrewType = getSelectedCrewType()

        if (selectedCrewType != null) {
            // With a selected crew type, only the four kinds accepted by the track tap handler can
            // be enabled. Without one, canSelectCrew decides, and it has no auction check.
            trackClickable.isEnabled =
                (selectedCrewType.isNormalOrBusType() || selectedCrewType.isDeliveryType() || selectedCrewType.isSuperGroup() || selectedCrewType.isHidden())
                        && canEditTrack()
        } else {
            trackClickable.isEnabled = canSelectCrew()
        }

        // Tariff, requirements, comment and phone all need live edit permission and editAllowed.
        // Tariff and requirements add their own feature checks.
        tariffClickable.isEnabled =
            OrderProvider.getInstance().canEditOrder() && OrderProvider.getInstance().canEditCrewType() && editAllowed
        requirementsClickable.isEnabled =
            hasRequirementsForCrew() && OrderProvider.getInstance().canEditOrder() && editAllowed
        commentClickable.isEnabled = OrderProvider.getInstance().canEditOrder() && editAllowed
        phoneClickable.isEnabled = OrderProvider.getInstance().canEditOrder() && editAllowed

        partnerClickable.isEnabled = hasCrewInformationForTransporterView()
    }

    /**
     * Uses the active order's group id. An unknown type shows the fake-type name, and with no
     * active order the previous text stays.
     */
    private fun updateTariffName() {
        val currentOrder = OrderProvider.getInstance().getActiveOrder()
        if (currentOrder != null) {
            val crewType = CrewTypesCache.getInstance().findCrewType(currentOrder.getCrewGroupId())
            if (crewType != null) {
                tariffNameTextView.text = crewType.getName()
            } else {
                tariffNameTextView.setText(R.string.fake_crew_type_name)
            }
        }
    }

    /**
     * Shows the order total, marked with "~" when the estimate is not final. When preliminary cost
     * is off or the estimate is hidden, the text is cleared and the view is made INVISIBLE, which
     * keeps its space.
     */
    private fun updateOrderCost() {
        val orderProvider = OrderProvider.getInstance()
        val crewTypesCache = CrewTypesCache.getInstance()

        val types = crewTypesCache.getFilteredCrewTypes()
        // Starts from the selected crew type or the app setting. It is then overridden by the flag
        // of the order's used crew type when that type appears in the filtered cache.
        var isFinal = isEstimateFinal()

        val updatedOrder = orderProvider.getUpdatedOrder()
        if (updatedOrder != null) {
            val usedCrewType = updatedOrder.getUsedCrewType()
            val crewTypes = types?.getCrewTypes()
            if (crewTypes != null && crewTypes.isNotEmpty()) {
                for (crewType in crewTypes) {
                    // Matches by crew type id. The first match wins and ends the loop; no match
                    // keeps the starting value.
                    if (usedCrewType != null && usedCrewType.getCrewTypeId() == crewType.getCrewTypeId()) {
                        isFinal = crewType.isEstimateIsFinal()
                        break
                    }
                }
            }
        }

        val currentOrder = orderProvider.getActiveOrder()
        // The gateway code is used as a String.format pattern below. Example: with a code of
        // "%.2f", a total of 150.0 and a non-final estimate, the text becomes "~150.00", with the
        // separator taken from the system locale.
        val gateway = if (isFinal) {
            PaymentController.getInstance().getGatewayCode()
        } else {
            "~" + PaymentController.getInstance().getGatewayCode()
        }

        // Without an active order neither sub-branch writes anything, so the previous text and
        // visibility remain.
        if (orderProvider.isPreliminaryCostEnabled() && needToShowEstimate()) {
            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                if (currentOrder != null) {
                    if (isFinal) {
                        val totalPrice =
                            PaymentController.getInstance()
                                .formatPrice(currentOrder.getTotalSum())
                        orderCostTextView.text = totalPrice
                    } else {
                        val totalPrice =
                            PaymentController.getInstance()
                                .formatPrice(currentOrder.getTotalSum())
                        orderCostTextView.text = "~" + totalPrice
                    }
                    orderCostTextView.visibility = VISIBLE
                }
            } else {
                if (currentOrder != null) {
                    // Only this branch uses the gateway pattern. The formatted-price branch above
                    // adds the "~" itself to the result of formatPrice.
                    orderCostTextView.text = String.format(
                        LanguageManager.getInstance().getSystemLocale(),
                        gateway,
                        currentOrder.getTotalSum()
                    )
                    orderCostTextView.visibility = VISIBLE
                }
            }
        } else {
            orderCostTextView.text = null
            orderCostTextView.visibility = INVISIBLE
        }
    }

    /**
     * Resets the block to a single visible line before updatePaymentOptions decides the real
     * layout; the second and third lines are set INVISIBLE so they keep their height. When payment
     * is blocked every line goes GONE, but the combined value cells are left as they were.
     */
    private fun updatePaymentVisibility() {
        if (PaymentController.getInstance().isNotPaymentBlocked()) {
            paymentTitleTextView.visibility = VISIBLE
            paymentFirstLineTextView.visibility = VISIBLE
            paymentSecondLineTextView.visibility = INVISIBLE
            paymentThirdLineTextView.visibility = INVISIBLE
            paymentFirstValueTextView.visibility = VISIBLE
            paymentSecondValueTextView.visibility = INVISIBLE
            paymentThirdValueTextView.visibility = INVISIBLE

            updatePaymentOptions()
        } else {
            paymentTitleTextView.visibility = GONE
            paymentFirstLineTextView.visibility = GONE
            paymentSecondLineTextView.visibility = GONE
            paymentThirdLineTextView.visibility = GONE
            paymentFirstValueTextView.visibility = GONE
            paymentSecondValueTextView.visibility = GONE
            paymentThirdValueTextView.visibility = GONE
        }
    }

    /**
     * Does nothing without payment options, which also keeps getInvoiceParams from running without
     * them. Clearing every value first stops a sum from an earlier split from showing under a new
     * label.
     */
    private fun updatePaymentOptions() {
        if (PaymentController.getInstance().paymentOptions != null) {
            paymentFirstValueTextView.text = null
            paymentSecondValueTextView.text = null
            paymentThirdValueTextView.text = null

            paymentComboValueTextView.text = null
            paymentCombo2ValueTextView.text = null

            // A positive bonus puts the bonus on the first line and shifts every other part down
            // one line. Otherwise the first line holds the main part.
            val invoiceParams: OrderStatisticsView.InvoiceParams = getInvoiceParams()
            if (invoiceParams.bonusSum > 0.0) {
                setPaymentOptionsWithBonus(invoiceParams)
            } else {
                setPaymentOptionsWithoutBonus(invoiceParams)
            }
        }
    }

    /**
     * The bonus takes line one and the rest of the order goes on lines two and three. The
     * branches, in priority order: any card sum; cash together with cashless; cashless alone; cash
     * alone or nothing.
     */
    private fun setPaymentOptionsWithBonus(params: OrderStatisticsView.InvoiceParams) {
        val paymentController = PaymentController.getInstance()

        // The bonus is formatted through paymentController.gatewayKey, not formatAmount, so it
        // never gets the "~" prefix. It is still blanked when the estimate is hidden or
        // preliminary cost is off.
        bindPaymentFirstLine(R.string.order_statistics_bonuses, paymentController.gatewayKey
            .format(params.bonusSum))
        paymentFirstLineTextView.visibility = VISIBLE
        paymentFirstValueTextView.visibility = VISIBLE

        // Without matching client info, no label or value is bound for the card part, yet its
        // lines are still made visible below.
        if (params.cardSum > 0.0) {
            val order: ClientInfo? = getOrderClientInfo()

            if (order != null) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    if (!hasCardPayment(params)) {
                        bindPaymentSecondValue(getPaySystemLabel(params),
                            formatAmount(params.cardSum))
                    } else {
                        bindClientPaymentSecondThirdAlt(getPaySystemLabel(params),
                            formatAmount(params.cardSum), order)
                    }
                } else {
                    if (!hasCardPayment(params)) {
                        bindPaymentSecondValue(getPaySystemLabel(params),
                            formatAmount(params.cardSum))
                    } else {
                        val payment = PaymentController.getInstance().paymentOptions

                        // Applies only when formatted prices are off. If the payment options
                        // report useSberPay, a fixed label is bound to line two and line three is
                        // hidden. Otherwise the client type goes on line two and the pay system on
                        // line three, with the price in the cell spanning both.
                        if (payment != null && payment.useSberPay()) {
                            bindPaymentSecondValue("SberPay", formatAmount(params.cardSum))

                            paymentThirdLineTextView.visibility = GONE
                            paymentThirdValueTextView.visibility = GONE
                        } else {
                            bindClientPaymentSecondThirdAlt(getPaySystemLabel(params),
                                formatAmount(params.cardSum), order)
                        }
                    }
                }
            }

            paymentSecondLineTextView.visibility = VISIBLE
            paymentSecondValueTextView.visibility = VISIBLE

            // The commission binding runs after the client binding, so when there is a commission,
            // line three's label becomes the commission label. That line is shown only when
            // payment options exist and useSberPay is false; otherwise its earlier visibility
            // stays.
            if (params.cardCommission > 0.0) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    bindPaymentThirdLine(
                        R.string.order_statistics_card_commission,
                        formatAmount(params.cardCommission)
                    )
                } else {
                    bindPaymentThirdLine(
                        R.string.order_statistics_card_commission,
                        formatAmount(params.cardCommission)
                    )
                }

                val payment = PaymentController.getInstance().paymentOptions
                if (payment != null && !payment.useSberPay()) {
                    paymentThirdLineTextView.visibility = VISIBLE
                    paymentThirdValueTextView.visibility = VISIBLE
                }
            } else {
                paymentThirdLineTextView.visibility = GONE
                paymentThirdValueTextView.visibility = GONE
            }

            // A card payment shows the combined cell for lines two and three. Any other case with
            // a card sum hides line three and shows the cell spanning lines one and two instead.
            if (hasCardPayment(params)) {
                paymentComboValueTextView.visibility = GONE
                paymentCombo2ValueTextView.visibility = VISIBLE

                val payment = PaymentController.getInstance().paymentOptions
                if (payment != null && !payment.useSberPay()) {
                    paymentThirdLineTextView.visibility = VISIBLE
                }
            } else {
                paymentThirdLineTextView.visibility = GONE
                paymentThirdValueTextView.visibility = GONE

                paymentComboValueTextView.visibility = VISIBLE
            }
        } else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {
            // Cash goes on line two and the cashless part on line three. The cashless part is
            // labelled with the client name, or with the default cashless label when the name is
            // empty.
            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                bindPaymentSecondLine(R.string.order_statistics_cash,
                    formatAmount(params.cashSum))
            } else {
                bindPaymentSecondLine(R.string.order_statistics_cash,
                    formatAmount(params.cashSum))
            }

            paymentSecondLineTextView.visibility = VISIBLE
            paymentSecondValueTextView.visibility = VISIBLE

            bindPaymentThirdValue(getCashlessLabel(params.clientName),
                formatAmount(params.cashlessSum))
            paymentThirdLineTextView.visibility = VISIBLE
            paymentThirdValueTextView.visibility = VISIBLE

            paymentComboValueTextView.visibility = VISIBLE
        } else if (params.cashlessSum > 0.0) {
            // Cashless only. With client info, line two shows the client type and line three the
            // client name, with the price in the cell spanning them. Without client info, the
            // cashless label and amount go on line two.
            val order: ClientInfo? = getOrderClientInfo()

            if (order != null) {
                bindClientPaymentSecondThird(params.clientName,
                    formatAmount(params.cashlessSum), order)
            } else {
                bindPaymentSecondValue(getCashlessLabel(params.clientName),
                    formatAmount(params.cashlessSum))
            }

            paymentSecondLineTextView.visibility = VISIBLE
            paymentSecondValueTextView.visibility = VISIBLE

            // With client info, the first value stays visible for the bonus and the cell spanning
            // lines two and three carries the cashless price. The cell for lines one and two is
            // hidden in both cases.
            if (order != null) {
                paymentFirstValueTextView.visibility = VISIBLE
                paymentComboValueTextView.visibility = GONE
                paymentThirdLineTextView.visibility = VISIBLE
                paymentCombo2ValueTextView.visibility = VISIBLE
            } else {
                paymentComboValueTextView.visibility = GONE
            }

            // Clears any top padding that the no-bonus QR layout may have left on this line.
            paymentSecondLineTextView.setPadding(
                paymentSecondLineTextView.paddingLeft,
                0,
                paymentSecondLineTextView.paddingRight,
                paymentSecondLineTextView.paddingBottom
            )
        } else {
            // Neither a card nor a cashless part: cash goes on line two when it is positive. With
            // no cash, only the bonus line remains.
            if (params.cashSum > 0.0) {
                bindPaymentSecondLine(R.string.order_statistics_cash, formatAmount(params.cashSum))
                paymentSecondLineTextView.visibility = VISIBLE
                paymentSecondValueTextView.visibility = VISIBLE
            } else {
                paymentSecondLineTextView.visibility = GONE
                paymentSecondValueTextView.visibility = GONE
            }
            paymentThirdLineTextView.visibility = GONE
            paymentThirdValueTextView.visibility = GONE

            paymentComboValueTextView.visibility = VISIBLE
        }
    }

    /**
     * Same priority of cases as the bonus path, but every part moves up one line because line one
     * is free. Lines that a case does not use are set GONE rather than left INVISIBLE.
     */
    private fun setPaymentOptionsWithoutBonus(params: OrderStatisticsView.InvoiceParams) {
        // With client info, the client type goes on line one and the pay system on line two, with
        // the price in the cell spanning both. A non-card pay system instead gets its label and
        // amount on line two only. Without client info, nothing is bound for the card part.
        if (params.cardSum > 0.0) {
            val order: ClientInfo? = getOrderClientInfo()

            if (order != null) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    if (!hasCardPayment(params)) {
                        bindPaymentSecondValue(getPaySystemLabel(params),
                            formatAmount(params.cardSum))
                    } else {
                        bindClientPaymentFirstTwo(
                            getPaySystemLabel(params),
                            formatAmount(params.cardSum), order)
                    }
                } else {
                    if (!hasCardPayment(params)) {
                        bindPaymentSecondValue(getPaySystemLabel(params),
                            formatAmount(params.cardSum))
                    } else {
                        val payment = PaymentController.getInstance().paymentOptions
                        if (payment != null && payment.useSberPay()) {
                            // The fixed-label case clears line one's text so no client type is
                            // left there, then puts the label and amount on line two.
                            paymentFirstLineTextView.text = null
                            paymentFirstValueTextView.text = null

                            bindPaymentSecondValue("SberPay", formatAmount(params.cardSum))
                        } else {
                            bindClientPaymentFirstTwo(getPaySystemLabel(params),
                                formatAmount(params.cardSum), order)
                        }
                    }
                }
            }

            // Line one stays visible only when payment options exist and useSberPay is false.
            val payment = PaymentController.getInstance().paymentOptions
            if (payment != null && !payment.useSberPay()) {
                paymentFirstLineTextView.visibility = VISIBLE
                paymentFirstValueTextView.visibility = VISIBLE
            } else {
                paymentFirstLineTextView.visibility = GONE
                paymentFirstValueTextView.visibility = GONE
            }

            // When there is a card commission, line two shows it, replacing the pay-system label
            // bound above. Without a commission, a non-card pay system hides line two. A card
            // payment keeps line two and hides line one's value, so the spanning cell carries the
            // price.
            if (params.cardCommission > 0.0) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    bindPaymentSecondLine(
                        R.string.order_statistics_card_commission,
                        formatAmount(params.cardCommission)
                    )
                } else {
                    bindPaymentSecondLine(
                        R.string.order_statistics_card_commission,
                        formatAmount(params.cardCommission)
                    )
                }

                paymentSecondLineTextView.visibility = VISIBLE
                paymentSecondValueTextView.visibility = VISIBLE
            } else if (!hasCardPayment(params)) {
                paymentSecondLineTextView.visibility = GONE
                paymentSecondValueTextView.visibility = GONE
            } else {
                paymentFirstValueTextView.visibility = GONE
                paymentSecondLineTextView.visibility = VISIBLE
                paymentSecondValueTextView.visibility = VISIBLE
            }

            paymentThirdLineTextView.visibility = GONE
            paymentThirdValueTextView.visibility = GONE

            paymentComboValueTextView.visibility = VISIBLE

            // For the QR and SBER_PAY pay systems, line one is hidden, line two is forced visible,
            // the spanning cells are emptied, and both parts of line two get a small_margin top
            // padding. Every other system gets zero top padding.
            if (params.paySystem == OrdersHistoryItem.PaySystem.QR || params.paySystem ==
                OrdersHistoryItem.PaySystem.SBER_PAY
            ) {
                paymentFirstLineTextView.visibility = GONE
                paymentFirstValueTextView.visibility = GONE

                paymentSecondLineTextView.visibility = VISIBLE
                paymentSecondValueTextView.visibility = VISIBLE

                paymentComboValueTextView.text = null
                paymentCombo2ValueTextView.text = null

                paymentSecondLineTextView.setPadding(
                    paymentSecondLineTextView.paddingLeft,
                    context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paymentSecondLineTextView.paddingRight,
                    paymentSecondLineTextView.paddingBottom
                )
                paymentSecondValueTextView.setPadding(
                    paymentSecondValueTextView.paddingLeft,
                    context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paymentSecondValueTextView.paddingRight,
                    paymentSecondValueTextView.paddingBottom
                )
            } else {
                paymentSecondLineTextView.setPadding(
                    paymentSecondLineTextView.paddingLeft,
                    0,
                    paymentSecondLineTextView.paddingRight,
                    paymentSecondLineTextView.paddingBottom
                )
                paymentSecondValueTextView.setPadding(
                    paymentSecondValueTextView.paddingLeft,
                    0,
                    paymentSecondValueTextView.paddingRight,
                    paymentSecondValueTextView.paddingBottom
                )
            }
        } else if (params.cashSum > 0.0 && params.cashlessSum > 0.0) {
            // Cash goes on line one and the cashless part on line two, labelled with the client
            // name or the default cashless label.
            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                bindPaymentFirstLine(R.string.order_statistics_cash,
                    formatAmount(params.cashSum))
            } else {
                bindPaymentFirstLine(R.string.order_statistics_cash,
                    formatAmount(params.cashSum))
            }

            paymentFirstLineTextView.visibility = VISIBLE
            paymentFirstValueTextView.visibility = VISIBLE

            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                bindPaymentSecondValue(getCashlessLabel(params.clientName),
                    formatAmount(params.cashlessSum))
            } else {
                bindPaymentSecondValue(getCashlessLabel(params.clientName),
                    formatAmount(params.cashlessSum))
            }

            paymentSecondLineTextView.visibility = VISIBLE
            paymentSecondValueTextView.visibility = VISIBLE

            paymentThirdLineTextView.visibility = GONE
            paymentThirdValueTextView.visibility = GONE

            paymentComboValueTextView.visibility = VISIBLE
        } else if (params.cashlessSum > 0.0) {
            // Cashless only. With client info, line one shows the client type, line two the client
            // name, and the price sits in the cell spanning them, with both single value cells
            // hidden. Without client info, the line-two binding is made but line two and the
            // spanning cell are then hidden, so only line one stays visible.
            val order: ClientInfo? = getOrderClientInfo()

            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                if (order != null) {
                    bindClientPaymentFirstTwo(params.clientName,
                        formatAmount(params.cashlessSum), order)
                } else {
                    bindPaymentSecondValue(getCashlessLabel(params.clientName),
                        formatAmount(params.cashlessSum))
                }
            } else {
                if (order != null) {
                    bindClientPaymentFirstTwo(params.clientName,
                        formatAmount(params.cashlessSum), order)
                } else {
                    bindPaymentSecondValue(getCashlessLabel(params.clientName),
                        formatAmount(params.cashlessSum))
                }
            }

            paymentFirstLineTextView.visibility = VISIBLE
            paymentFirstValueTextView.visibility = VISIBLE

            if (order != null) {
                paymentSecondLineTextView.visibility = VISIBLE
                paymentSecondValueTextView.visibility = GONE
                paymentFirstValueTextView.visibility = GONE

                paymentComboValueTextView.visibility = VISIBLE
            } else {
                paymentSecondLineTextView.visibility = GONE
                paymentSecondValueTextView.visibility = GONE

                paymentComboValueTextView.visibility = GONE
            }

            paymentThirdLineTextView.visibility = GONE
            paymentThirdValueTextView.visibility = GONE

            paymentSecondLineTextView.setPadding(
                paymentSecondLineTextView.paddingLeft,
                0,
                paymentSecondLineTextView.paddingRight,
                paymentSecondLineTextView.paddingBottom
            )
        } else {
            // Reached when there is no card, cashless or mixed part. alwaysShowCash makes it run
            // even at zero cash, so a zero cash amount is formatted on line one.
            if (params.cashSum > 0.0 || alwaysShowCash) {
                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    bindPaymentFirstLine(R.string.order_statistics_cash,
                        formatAmount(params.cashSum))
                } else {
                    bindPaymentFirstLine(R.string.order_statistics_cash,
                        formatAmount(params.cashSum))
                }

                paymentFirstLineTextView.visibility = VISIBLE
                paymentFirstValueTextView.visibility = VISIBLE

                paymentSecondLineTextView.visibility = GONE
                paymentSecondValueTextView.visibility = GONE

                paymentThirdLineTextView.visibility = GONE
                paymentThirdValueTextView.visibility = GONE

                paymentComboValueTextView.visibility = VISIBLE
            }
        }
    }

    /**
     * Label for the card part of the split, or an empty string when cardSum is not positive. The
     * first two pay systems get fixed names and QR gets its own string resource. Anything else,
     * null included, uses the card string with colons removed.
     */
    private fun getPaySystemLabel(params: OrderStatisticsView.InvoiceParams): String {
        if (params.cardSum > 0.0) {
            return when (params.paySystem) {
                OrdersHistoryItem.PaySystem.GOOGLE_PAY -> "Google Pay"
                OrdersHistoryItem.PaySystem.APPLE_PAY -> "Apple Pay"
                OrdersHistoryItem.PaySystem.QR -> context.getString(R.string.select_payment_options_qr)
                else -> resources.getString(R.string.order_statistics_card)
                    .replace(":", "")
            }
        }
        return ""
    }

    /**
     * A null or empty label falls back to the generic cashless string with colons removed. Any
     * other label is returned unchanged.
     */
    private fun getCashlessLabel(label: String?): String? {
        var cashlessLabel = label
        if (TextUtils.isEmpty(cashlessLabel)) {
            cashlessLabel =
                resources.getString(R.string.order_statistics_cashless)
                    .replace(":", "")
        }
        return cashlessLabel
    }

    /**
     * Returns an empty string whenever the estimate is hidden, which is how every amount in the
     * payment block disappears at once. Otherwise the result is "~" for a non-final estimate,
     * followed by formatPrice or formatTotal depending on the formatted-price setting. Example: a
     * non-final 250.0 with formatted prices off gives "~" followed by formatTotal(250.0).
     */
    private fun formatAmount(price: Double): String {
        val estimate = PaymentController.getInstance().isFormattedPriceEnabled()

        var locale = PaymentController.getInstance()
        var displayPrice = ""

        if (needToShowEstimate()) {
            displayPrice = if (isEstimateFinal()) "" else "~"

            displayPrice += if (estimate) {
                locale.formatPrice(price)
            } else {
                locale.formatTotal(price)
            }
        }

        return displayPrice
    }

    /**
     * Collects the payment split for the binders. It reads paymentOptions without a null check, so
     * it may only run when they exist, as updatePaymentOptions ensures.
     */
    private fun getInvoiceParams(): OrderStatisticsView.InvoiceParams {
        val options = PaymentController.getInstance().paymentOptions

        val bonusSum: Double = (options.getCalculatedBonusSum() ?: 0.0)
        val cashSum: Double = (options.getCashSum() ?: 0.0)
        val cashlessSum: Double = (options.getCashlessSum() ?: 0.0)
        // Missing bonus, cash and cashless sums become 0.0. For a client using a bank card, a
        // missing card sum falls back to the cash sum, so a cash amount can appear as the card
        // part.
        val cardSum: Double =
            if (options.isClientUseBankCard()) (options.getCardSum() ?: options.getCashSum()) else options.getCardSum()
        val cardCommission: Double = options.getCardCommission()

        val currentOrder = OrderProvider.getInstance().getActiveOrder()
        val clientName: String? = currentOrder?.getClientName()
        // The active order's flags are tried first, in a fixed order, and the first that holds
        // wins. The QR check in this chain reads the payment options, not the order.
        var paySystem: OrdersHistoryItem.PaySystem? = null
        if (currentOrder != null) {
            if (currentOrder.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY
            } else if (options.isQrPaymentSystem()) {
                paySystem = OrdersHistoryItem.PaySystem.QR
            } else if (currentOrder.isSberPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY
            } else if (currentOrder.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD
            }
        }
        // The payment option flags are tried only when no order flag applied, and in their own
        // order, where SBER_PAY comes before QR. With none set, the pay system stays null and
        // hasCardPayment treats it as card.
        if (paySystem == null) {
            if (options.useGooglePay()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY
            } else if (options.useSberPay()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY
            } else if (options.useQR()) {
                paySystem = OrdersHistoryItem.PaySystem.QR
            } else if (options.useCard()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD
            }
        }
        return OrderStatisticsView.InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, cardCommission,
            clientName, paySystem)
    }

    /**
     * Finds the client list entry matching the active order's client id. A missing order, a client
     * id of 0, a null or empty list, or no match gives null.
     */
    private fun getOrderClientInfo(): ClientInfo? {
        val currentOrder = OrderProvider.getInstance().getActiveOrder() ?: return null

        val clientId: Int = currentOrder.getClientId()
        if (clientId == 0) {
            return null
        }

        val clients: List<ClientInfo?>? = ClientInfoManager.getInstance().getClients()
        if (clients != null && !clients.isEmpty()) {
            for (client in clients) {
                // Every entry must be non-null, since the !! throws on a null entry.
                if (client!!.getId() == clientId) {
                    return client
                }
            }
        }

        return null
    }

    /**
     * Used by the no-bonus path: client type on line one, pay system label on line two, and the
     * price in the cell spanning both, but only when preliminary cost is enabled.
     */
    private fun bindClientPaymentFirstTwo(
        paySystemLabel: String?,
        paySystemPrice: String,
        item: ClientInfo,
    ) {
        // Label precedence: entity first. Family comes next when the account is a family account
        // for a simple user, or a family account for a super user that has employees, since &&
        // binds tighter than ||. Example: a super-user family account without employees falls
        // through to the individual label.
        if (item.isEntityClientType()) {
            paymentFirstLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else if (item.isFamilyAccountForSimpleUser() || item.isFamilyAccountForSuperUser() && item.hasEmployees()) {
            paymentFirstLineTextView.setText(R.string.nav_item_favorites_family_msg)
        } else {
            paymentFirstLineTextView.setText(R.string.activity_balance_item_client_type_individual)
        }
        paymentSecondLineTextView.text = paySystemLabel
        paymentComboValueTextView.text =
            if (OrderProvider.getInstance().isPreliminaryCostEnabled()) paySystemPrice else null
    }

    /**
     * Same label choice as bindClientPaymentFirstTwo, shifted to lines two and three, with the
     * price in their spanning cell. Used by the bonus path's cashless case.
     */
    private fun bindClientPaymentSecondThird(
        paySystemLabel: String?,
        paySystemPrice: String,
        item: ClientInfo,
    ) {
        if (item.isEntityClientType()) {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else if (item.isFamilyAccountForSimpleUser() || item.isFamilyAccountForSuperUser() && item.hasEmployees()) {
            paymentSecondLineTextView.setText(R.string.nav_item_favorites_family_msg)
        } else {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_individual)
        }
        paymentThirdLineTextView.text = paySystemLabel
        paymentCombo2ValueTextView.text =
            if (OrderProvider.getInstance().isPreliminaryCostEnabled()) paySystemPrice else null
    }

    /**
     * Same layout and labels as bindClientPaymentSecondThird, used by the bonus path's card case.
     * The later commission binding may replace line three's label.
     */
    private fun bindClientPaymentSecondThirdAlt(
        paySystemLabel: String?,
        paySystemPrice: String,
        item: ClientInfo,
    ) {
        if (item.isEntityClientType()) {
            paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_entity)
        } else {
            if (item.isFamilyAccountForSimpleUser() ||
                item.isFamilyAccountForSuperUser() &&
                item.hasEmployees()) {
                paymentSecondLineTextView.setText(R.string.nav_item_favorites_family_msg)
            } else {
                paymentSecondLineTextView.setText(R.string.activity_balance_item_client_type_individual)
            }
        }
        paymentThirdLineTextView.text = paySystemLabel
        paymentCombo2ValueTextView.text =
            if (OrderProvider.getInstance().isPreliminaryCostEnabled()) paySystemPrice else null
    }

    /**
     * The label comes from a string resource with colons removed. The value is blank when the
     * estimate is hidden or the value is null.
     */
    private fun bindPaymentFirstLine(lineLabel: Int, lineValue: String?) {
        val paymentFirstLineLabel = resources.getString(lineLabel).replace(":", "")
        val paymentFirstLineValue = if (needToShowEstimate() && lineValue != null) lineValue else ""

        bindPaymentLine(paymentFirstLineTextView,
            paymentFirstValueTextView,
            paymentFirstLineLabel,
            paymentFirstLineValue)
    }

    private fun bindPaymentSecondLine(lineLabel: Int, lineValue: String?) {
        val paymentSecondLineLabel = resources.getString(lineLabel).replace(":", "")
        val paymentSecondLineValue = if (needToShowEstimate() && lineValue != null) lineValue else ""

        bindPaymentLine(paymentSecondLineTextView,
            paymentSecondValueTextView,
            paymentSecondLineLabel,
            paymentSecondLineValue)
    }

    /**
     * Line-three counterpart of bindPaymentFirstLine. Its value is blank when the estimate is
     * hidden.
     */
    private fun bindPaymentThirdLine(lineLabel: Int, lineValue: String) {
        val paymentThirdLineLabel = resources.getString(lineLabel).replace(":", "")
        val paymentThirdLineValue = if (needToShowEstimate()) lineValue else ""

        bindPaymentLine(paymentThirdLineTextView,
            paymentThirdValueTextView,
            paymentThirdLineLabel,
            paymentThirdLineValue)
    }

    /**
     * Takes a ready-made label rather than a resource id; a null label becomes empty.
     */
    private fun bindPaymentSecondValue(lineLabel: String?, lineValue: String?) {
        bindPaymentLine(paymentSecondLineTextView,
            paymentSecondValueTextView,
            lineLabel ?: "",
            if (needToShowEstimate() && lineValue != null) lineValue else "")
    }

    private fun bindPaymentThirdValue(lineLabel: String?, lineValue: String?) {
        val paymentThirdLineLabel = lineLabel ?: ""
        val paymentThirdLineValue =
            if (needToShowEstimate()) if (lineValue != null) lineValue else "" else ""

        bindPaymentLine(paymentThirdLineTextView,
            paymentThirdValueTextView,
            paymentThirdLineLabel,
            paymentThirdLineValue)
    }

    /**
     * Final step of every line binder. The label is always written, but the value is cleared
     * whenever preliminary cost is disabled, so amounts disappear while labels stay.
     */
    private fun bindPaymentLine(
        lineLabel: TextView,
        lineValue: TextView,
        labelText: String,
        valueText: String,
    ) {
        lineLabel.text = labelText

        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            lineValue.text = valueText
        } else {
            lineValue.text = null
        }
    }

    /**
     * Logs an analytics event with an empty bundle; no screen is opened here. The tap handler then
     * notifies the listener, which does the editing.
     */
    private fun openAddressEdit() {
        AnalyticsManager.getInstance().logEvent("on_order_address_edit", Bundle())
    }

    private fun openCrewTypeEdit() {
        AnalyticsManager.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    /**
     * Logs the same event name as openCrewTypeEdit, so payment taps and tariff taps are not told
     * apart in analytics.
     */
    private fun openCrewTypeEditFromPayment() {
        AnalyticsManager.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    private fun openRequirementsEdit() {
        AnalyticsManager.getInstance().logEvent("on_order_requirements_edit", Bundle())
    }

    private fun openTimeEdit() {
        AnalyticsManager.getInstance().logEvent("on_order_time_edit", Bundle())
    }

    /**
     * Last pass of refreshContent. It sets the requirements section's visibility and the track
     * icon for the selected crew type, then maps the active order's state to editAllowed and to
     * one of the updateEditIcons methods. Without edit permission it shows the read-only layout
     * and leaves editAllowed as it was.
     */
    private fun updateRequirementsAndState() {
        val currentOrder = OrderProvider.getInstance().getUpdatedOrder()
        val canEditOrder = OrderProvider.getInstance().canEditOrder()
        val crewType = getSelectedCrewType()

        if (crewType != null) {
            val crewTypeRequirements: List<Requirement>? =
                RequirementsRepository.getInstance().getRequirementsCopy(crewType)
            val savedRequirements: List<RequirementState>? = currentOrder?.getRequirementsStates()

            // && binds tighter than ||. The section shows when the crew type has requirements and
            // the order is editable, or when the saved states include a change to a
            // non-acceleration requirement, whether editable or not.
            if (crewTypeRequirements != null && crewTypeRequirements.isNotEmpty() && canEditOrder ||
                (savedRequirements != null && savedRequirements.isNotEmpty() &&
                        hasRequirementChanges(savedRequirements, crewTypeRequirements))
            ) {
                requirementsTitleTextView.visibility = VISIBLE
                requirementsEditImageView.visibility = if (canEditOrder && isOrderOwner()) VISIBLE else INVISIBLE
                requirementsLayout.visibility = VISIBLE
                requirementsDivider.visibility = VISIBLE
                requirementsClickable.visibility = VISIBLE
            } else {
                requirementsTitleTextView.visibility = GONE
                requirementsEditImageView.visibility = GONE
                requirementsLayout.visibility = GONE
                requirementsDivider.visibility = GONE
                requirementsClickable.visibility = GONE
            }

            // Same four crew-type kinds as the track tap handler, plus canEditTrack.
            if ((crewType.isNormalOrBusType() || crewType.isSuperGroup() ||
                        crewType.isHidden() || crewType.isDeliveryType()) && canEditTrack()
            ) {
                // Posted, so the visibility is set after the synchronous updateEditIcons calls
                // below and wins over them. canEditTrack is evaluated at that later time, with
                // editAllowed already updated by this method.
                trackEditImageView.post {
                    trackEditImageView.visibility =
                        if (canEditTrack()) VISIBLE else INVISIBLE
                }
            } else {
                // Overrides the enabled flag that updateClickableStates set earlier in the same
                // refresh.
                trackClickable.isEnabled = false
                trackEditImageView.post {
                    trackEditImageView.visibility = INVISIBLE
                }
            }
        }

        // Read-only orders skip the state mapping entirely, so editAllowed keeps its previous
        // value.
        if (!canEditOrder) {
            updateEditIconsReadOnly()
            return
        }

        // States not listed here leave editAllowed and the icons unchanged. Example: when an order
        // moves to "crew_assigned" after allowEdit was called, editAllowed becomes false on this
        // refresh.
        when (OrderProvider.getInstance().getActiveOrder()?.getState()) {
            "moving_to_source_address", "crew_assigned" -> {
                editAllowed = false
                updateEditIconsDefault()
            }
            "crew_at_place" -> {
                editAllowed = false
                updateEditIconsCrewAtPlace()
            }
            "in_queue" -> {
                editAllowed = false
                updateEditIconsInQueue()
            }
            "new" -> {
                editAllowed = true
                updateEditIconsNew()
            }
            "client_inside" -> {
                editAllowed = false
                updateEditIconsClientInside()
            }
            "driver_refused" -> {
                // A refused driver keeps the previous editAllowed. The new-order icons are shown
                // again only if it was already true.
                if (editAllowed) {
                    updateEditIconsNew()
                }
            }
        }
    }

    /**
     * True when any saved state matches a current requirement, through getTheSameRequirement, that
     * is not an acceleration requirement. Empty or null inputs give false.
     */
    private fun hasRequirementChanges(
        savedReqs: List<RequirementState>,
        freshReqs: List<Requirement>?,
    ): Boolean {
        if (savedReqs.isNotEmpty() && freshReqs != null && freshReqs.isNotEmpty()) {
            for (currentSavedReq in savedReqs) {
                val sameReq = currentSavedReq.getTheSameRequirement(freshReqs)
                if (sameReq != null && !sameReq.isAcceleration()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Exactly one non-empty address while a destination is required counts as invalid. No
     * addresses, two or more, or no active order all count as valid.
     */
    private fun isAddressValid(): Boolean {
        val addresses: List<AddressAfterCreating>? = getTrimmedAddresses()
        return if (addresses != null && addresses.size == 1) !PaymentController.getInstance()
            .isDestinationRequired() else true
    }

    private fun canEditPayment(): Boolean {
        return PaymentController.getInstance().isPaymentTypeAllowed() && !isAuction()
    }

    /**
     * Ownership and a non-auction order come first. Then either the provider allows editing points
     * and the address set is valid, or editAllowed is set. Example: a lone pickup address with a
     * required destination still passes once editAllowed is true.
     */
    private fun canEditTrack(): Boolean {
        if (!isOrderOwner()) {
            return false
        }

        if (isAuction()) {
            return false
        }

        return (OrderProvider.getInstance()
            .canEditOrderPoints() && isAddressValid()) || editAllowed
    }

    /**
     * Like canEditTrack without the auction and address checks. updateClickableStates uses it only
     * when no crew type is selected.
     */
    private fun canSelectCrew(): Boolean {
        if (!isOrderOwner()) {
            return false
        }

        val orderProvider = OrderProvider.getInstance()
        return orderProvider.canEditOrderPoints() || editAllowed
    }

    /**
     * Needs live edit permission, an active order, ownership, and a prior order that is either
     * really prior or has no assigned crew.
     */
    private fun isPreOrderEditable(): Boolean {
        if (!OrderProvider.getInstance().canEditOrder()) {
            return false
        }

        val currentOrder = OrderProvider.getInstance().getActiveOrder()

        return currentOrder != null && isOrderOwner() && (
                (currentOrder.isPrior() && currentOrder.isReallyPrior()) ||
                        (currentOrder.isPrior() && currentOrder.getAssignedCrew() == null)
                )
    }

    /**
     * Returns the active order's non-null, non-empty addresses in their original order, or null
     * without an active order; isAddressValid treats null as valid.
     */
    private fun getTrimmedAddresses(): List<AddressAfterCreating>? {
        val order = OrderProvider.getInstance().getActiveOrder()
        if (order != null) {
            val addressesWithoutEmpty = mutableListOf<AddressAfterCreating>()
            val addresses: List<AddressAfterCreating?> = order.getAddresses()
            for (crew in addresses) {
                if (crew != null && !crew.isEmptyAddress()) {
                    addressesWithoutEmpty.add(crew)
                }
            }
            return addressesWithoutEmpty
        }
        return null
    }

    /**
     * Icons for a "new" order. Each icon follows its own permission check, and the comment and
     * phone icons are GONE when the provider disallows the feature.
     */
    private fun updateEditIconsNew() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()
        val currentOrder = manager.getUpdatedOrder()

        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()
        val crewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes()

        // The tariff icon needs at least one filtered crew type that is not hidden; a null cache
        // result counts as none.
        val visibleTypes = crewTypes?.getCrewTypes()?.filter { type ->
            !type.isHidden()
        }

        trackEditImageView.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView.visibility =
            if (visibleTypes?.isNotEmpty() == true && isOrderOwner()) VISIBLE else INVISIBLE
        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
            paymentDivider.visibility = VISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }

        if (currentOrder?.isPrior() == true) {
            preOrderTimeEditImageView.visibility =
                if (isPreOrderEditable()) VISIBLE else INVISIBLE
        } else {
            preOrderTimeEditImageView.visibility = GONE
        }

        if (OrderProvider.getInstance().isCommentAllowed()) {
            commentEditImageView.visibility = if (isOrderOwner()) VISIBLE else INVISIBLE
        } else {
            commentEditImageView.visibility = GONE
        }

        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            phoneEditImageView.visibility = if (isOrderOwner()) VISIBLE else INVISIBLE
        } else {
            phoneEditImageView.visibility = GONE
        }
    }

    /**
     * Like updateEditIconsNew, except that the tariff icon needs only ownership and the pre-order
     * icon is always GONE.
     */
    private fun updateEditIconsInQueue() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()

        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()

        trackEditImageView.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView.visibility = if (isOrderOwner()) VISIBLE else INVISIBLE

        preOrderTimeEditImageView.visibility = GONE
        if (OrderProvider.getInstance().isCommentAllowed()) {
            commentEditImageView.visibility = if (isOrderOwner()) VISIBLE else INVISIBLE
        } else {
            commentEditImageView.visibility = GONE
        }
        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            phoneEditImageView.visibility = if (isOrderOwner()) VISIBLE else INVISIBLE
        } else {
            phoneEditImageView.visibility = GONE
        }
        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
            paymentDivider.visibility = VISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }
    }

    /**
     * Layout for an order that cannot be edited. The tariff, pre-order, comment and phone edit
     * icons are hidden, and so is the track icon, since it also needs edit permission; payment
     * follows its own checks. With a null updated order, the comment and phone sections stay
     * visible, because their hiding conditions need an order.
     */
    private fun updateEditIconsReadOnly() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()
        val currentOrder = manager.getUpdatedOrder()

        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()
        val canEditOrder: Boolean = manager.canEditOrder()

        trackEditImageView.visibility =
            if (canEditTrack() && canEditOrder) VISIBLE else INVISIBLE
        tariffEditImageView.visibility = INVISIBLE
        preOrderTimeEditImageView.visibility = INVISIBLE

        // A null or empty comment hides the whole comment section, including the tap area.
        if (currentOrder != null && currentOrder.getComment().isNullOrEmpty()) {
            commentTitleTextView.visibility = GONE
            commentEditImageView.visibility = GONE
            commentContentTextView.visibility = GONE
            commentClickable.visibility = GONE
            commentDivider.visibility = GONE
        } else {
            commentTitleTextView.visibility = VISIBLE
            commentEditImageView.visibility = INVISIBLE
            commentContentTextView.visibility = VISIBLE
            commentClickable.visibility = VISIBLE
            commentDivider.visibility = VISIBLE
        }

        val deviceId = AuthManager.getInstance().getStoredLogin()
        // The section is hidden when the phone to dial is empty or equals the stored login.
        // Otherwise the number stays visible but its tap area is GONE, so it cannot be edited from
        // here.
        if (currentOrder != null &&
            (currentOrder.getPhoneToDial().isNullOrEmpty() || currentOrder.getPhoneToDial() == deviceId)
        ) {
            phoneEditImageView.visibility = GONE
            phoneTitleTextView.visibility = GONE
            phoneContentTextView.visibility = GONE
            phoneClickable.visibility = GONE
            phoneDivider.visibility = GONE
        } else {
            phoneEditImageView.visibility = INVISIBLE
            phoneTitleTextView.visibility = VISIBLE
            phoneContentTextView.visibility = VISIBLE
            phoneClickable.visibility = GONE
            phoneDivider.visibility = VISIBLE
        }
        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }
    }

    /**
     * After the client is inside, only the track and payment icons may be visible. The others are
     * INVISIBLE, keeping their space, or GONE when the feature is off; the pre-order icon is GONE
     * for a non-prior order.
     */
    private fun updateEditIconsClientInside() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()
        val currentOrder = manager.getActiveOrder()

        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()

        trackEditImageView.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView.visibility = INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (currentOrder != null && currentOrder.isPrior()) INVISIBLE else GONE
        if (OrderProvider.getInstance().isCommentAllowed()) {
            commentEditImageView.visibility = INVISIBLE
        } else {
            commentEditImageView.visibility = GONE
        }

        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            phoneEditImageView.visibility = INVISIBLE
        } else {
            phoneEditImageView.visibility = GONE
        }

        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }
        requirementsEditImageView.visibility = INVISIBLE
    }

    /**
     * Same icon rules as updateEditIconsClientInside, used for the crew-assigned and moving
     * states.
     */
    private fun updateEditIconsDefault() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()
        val currentOrder = manager.getActiveOrder()

        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()

        trackEditImageView.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }
        tariffEditImageView.visibility = INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (currentOrder != null && currentOrder.isPrior()) INVISIBLE else GONE
        if (OrderProvider.getInstance().isCommentAllowed()) {
            commentEditImageView.visibility = INVISIBLE
        } else {
            commentEditImageView.visibility = GONE
        }

        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            phoneEditImageView.visibility = INVISIBLE
        } else {
            phoneEditImageView.visibility = GONE
        }
        requirementsEditImageView.visibility = INVISIBLE
    }

    /**
     * Same icon rules again, used when the crew is at the place.
     */
    private fun updateEditIconsCrewAtPlace() {
        val paymentController = PaymentController.getInstance()
        val manager = OrderProvider.getInstance()
        val currentOrder = manager.getActiveOrder()
        val isPaymentNotBlocked = paymentController.isNotPaymentBlocked()
        trackEditImageView.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView.visibility = INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (currentOrder != null && currentOrder.isPrior()) INVISIBLE else GONE
        if (OrderProvider.getInstance().isCommentAllowed()) {
            commentEditImageView.visibility = INVISIBLE
        } else {
            commentEditImageView.visibility = GONE
        }

        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            phoneEditImageView.visibility = INVISIBLE
        } else {
            phoneEditImageView.visibility = GONE
        }
        if (isPaymentNotBlocked) {
            paymentIcon.visibility =
                if (canEditPayment() && manager.canEditPayments()) VISIBLE else INVISIBLE
        } else {
            paymentIcon.visibility = GONE
            paymentDivider.visibility = GONE
        }
        requirementsEditImageView.visibility = INVISIBLE
    }

    /**
     * Requires a listener, since the !! throws otherwise. Reports true and false without measuring
     * the scroll view.
     */
    fun notifyScrollUpdate() {
        listener!!.onScrollPositionChanged(true, false)
    }

    /**
     * The flag holds only until updateRequirementsAndState next sees a mapped state while editing
     * is permitted. "new" keeps it true; the assigned, moving, at-place, in-queue and
     * client-inside states clear it.
     */
    fun allowEdit() {
        editAllowed = true
    }

    /**
     * Rebuilds the requirement rows from the updated order. Each selected requirement becomes one
     * row. With none selected, a single dash row is shown when the crew type offers requirements
     * and the order is editable; otherwise the section is hidden. Without an updated order nothing
     * changes.
     */
    private fun updateRequirementsViews() {
        val order = OrderProvider.getInstance().getUpdatedOrder()
        val canEditOrder = OrderProvider.getInstance().canEditOrder()
        if (order == null) {
            return
        }

        // buildRequirementLines may return null or an empty list; both lead to the fallback
        // branch.
        val requirements = buildRequirementLines(order.getUsedAttrs())

        // Old rows are removed first so repeated refreshes do not stack duplicates.
        requirementsLayout.removeAllViews()

        if (!requirements.isNullOrEmpty()) {
            for (requirement in requirements) {
                if (context != null) {
                    val textView = createRequirementTextView(context)
                    textView.text = requirement
                    requirementsLayout.addView(textView)
                }
            }

            requirementsLayout.visibility = VISIBLE
            requirementsTitleTextView.visibility = VISIBLE
            requirementsEditImageView.visibility =
                if (canEditOrder && isOrderOwner()) VISIBLE else INVISIBLE
            requirementsDivider.visibility = VISIBLE
        } else {
            // A negative group id returns with the layout already emptied but its visibility
            // unchanged. 0 goes through the lookup like any other id, falling back to FakeCrewType
            // when the cache has no match.
            val crewGroupId: Int = order.getCrewGroupId() ?: 0
            if (crewGroupId < 0) {
                return
            }

            val crewType: CrewType =
                CrewTypesCache.getInstance().findCrewType(crewGroupId) ?: FakeCrewType()
            val requirementsList: List<Requirement>? =
                RequirementsRepository.getInstance().getRequirementsCopy(crewType)

            // The tap area keeps its visibility here; updateRequirementsAndState sets it later in
            // refreshContent.
            if (requirementsList.isNullOrEmpty() || !canEditOrder) {
                requirementsLayout.visibility = GONE
                requirementsTitleTextView.visibility = GONE
                requirementsEditImageView.visibility = GONE
                requirementsDivider.visibility = GONE
            } else {
                // A single dash row marks an editable requirements section with nothing selected
                // yet.
                val textView = createRequirementTextView(context)
                textView.text = "—"
                requirementsLayout.addView(textView)

                requirementsLayout.visibility = VISIBLE
                requirementsTitleTextView.visibility = VISIBLE
                requirementsEditImageView.visibility =
                    if (canEditOrder && isOrderOwner()) VISIBLE else INVISIBLE
                requirementsDivider.visibility = VISIBLE
            }
        }
    }

    /**
     * Shows the pre-order block only for a prior updated order. The time text is rewritten only
     * when both the departure time and the timezone are present; otherwise an older text stays.
     * Without an updated order nothing changes.
     */
    private fun updatePreOrderViews() {
        val order = OrderProvider.getInstance().getUpdatedOrder()
        if (order != null) {
            if (order.isPrior()) {
                val preOrderTime = order.getDepartureTimeInStringFormat()
                val userTimezone = order.getDepartureTimezone()
                if (preOrderTime != null && userTimezone != null) {
                    preOrderDateTimeTextView.text = OrderDateUtils.formatOrderTime(order, true)
                }
                preOrderTitleTextView.visibility = VISIBLE
                preOrderDateTimeTextView.visibility = VISIBLE
                preOrderTimeEditImageView.visibility =
                    if (isPreOrderEditable()) VISIBLE else INVISIBLE
                preOrderDivider.visibility = VISIBLE
            } else {
                preOrderTitleTextView.visibility = GONE
                preOrderDateTimeTextView.visibility = GONE
                preOrderTimeEditImageView.visibility = GONE
                preOrderDivider.visibility = GONE
            }
        }
    }

    /**
     * Turns the order's used attributes into "name - value" lines. It walks the full requirement
     * catalogue rather than the attributes, so lines follow catalogue order. Acceleration
     * requirements, requirements without a value type and those with no matching state are
     * skipped. Null or empty input, or a missing catalogue or list, gives null; no matches give an
     * empty list.
     */
    private fun buildRequirementLines(usedAttrs: List<RequirementState>?): List<String>? {
        if (usedAttrs == null || usedAttrs.isEmpty()) {
            return null
        }
        val requirements = mutableListOf<String>()
        val listRequirements = RequirementsRepository.getInstance().listRequirements
        if (listRequirements == null) {
            return null
        }
        val allRequirements = listRequirements.requirements
        if (allRequirements == null) {
            return null
        }
        for (requirement in allRequirements) {
            if (requirement.isAcceleration()) {
                continue
            }
            val value = requirement.getValue()
            val valueType = value.getValueType() ?: continue
            val state =
                OrdersHistoryItem.getTheSameRequirementForState(usedAttrs, requirement)
                    ?: continue
            when (valueType) {
                // A boolean requirement adds just its name, and only when checked; a null state
                // value counts as unchecked.
                Requirement.ValueType.BOOL -> {
                    val isChecked = state.getBooleanValue() ?: false
                    if (isChecked) {
                        requirements.add(requirement.getName())
                    }
                }
                // A null number is treated as 0.0. Decimal requirements always show their value;
                // integer ones show it only when it differs from the default.
                Requirement.ValueType.NUM -> {
                    val stateReq = if (state.getNumberValue() != null) state.getNumberValue()!! else 0.0
                    if (value.isDecimalValue()) {
                        val checkEmptyValue: String = stateReq.toString()
                        if (!TextUtils.isEmpty(checkEmptyValue)) {
                            if (NumberUtils.getDecimalPlaces(stateReq.toFloat()) > 0) {
                                // Decimal requirement: the pattern's minimum fraction digits are
                                // raised to the value's own decimal places, so 2.5 shows as "2.5"
                                // and 2.25 as "2.25". This writes to a copy of the shared
                                // companion decimalFormat, so later callers of that formatter
                                // keep its own setting.
                                val decimalPlaces: Int =
                                    NumberUtils.getDecimalPlaces(stateReq.toFloat())
                                val df = decimalFormat.clone() as DecimalFormat
                                df.minimumFractionDigits = decimalPlaces
                                val formatter = AmountFormatter(df, decimalPlaces)
                                val formattedValue = formatter.format(checkEmptyValue, stateReq)
                                // Fraction digits are counted after the pattern's decimal
                                // separator. When the separator is absent, indexOf gives -1 and
                                // the whole string is counted.
                                val valueWithoutSeparator =
                                    formattedValue.substring(
                                        formattedValue.indexOf(df.decimalFormatSymbols.decimalSeparator) + 1)
                                val separatorLength = valueWithoutSeparator.length

                                val decSep = NumberUtils.getDecimalSeparator()
                                // Pads with zeros up to decimalPlaces. Example: decimalPlaces 2
                                // and formatted output "3.1" give "3.10". Output that ends in the
                                // separator, such as "3.", gets two zeros, giving "3.00".
                                val text =
                                    if (!formattedValue.endsWith(decSep)) {
                                        if (separatorLength < decimalPlaces) {
                                            String.format("%1\$s - %2\$s",
                                                requirement.getName(),
                                                formattedValue + "0".repeat(
                                                    decimalPlaces - separatorLength))
                                        } else {
                                            String.format("%1\$s - %2\$s",
                                                requirement.getName(),
                                                formatter.format(checkEmptyValue, stateReq))
                                        }
                                    } else {
                                        String.format(
                                            "%1\$s - %2\$s",
                                            requirement.getName(),
                                            formattedValue + "0".repeat(decimalPlaces)
                                        )
                                    }
                                requirements.add(text)
                            } else {
                                // A whole-number decimal value is shown without fraction digits,
                                // through the shared integer format.
                                val text =
                                    String.format(
                                        "%1\$s - %2\$s",
                                        requirement.getName(),
                                        integerFormat.format(stateReq.toLong())
                                    )
                                requirements.add(text)
                            }
                        }
                    } else {
                        // Integer requirement: the value and the default are truncated to Long and
                        // compared. Example: default 1 and state 3.0 add "name - 3"; state 1.0
                        // adds nothing.
                        val checkValue = value.getDecimalValue().toLong()
                        val reqValue = stateReq.toLong()
                        if (checkValue != reqValue) {
                            val formattedValue = integerFormat.format(reqValue)
                            val text =
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.getName(),
                                    formattedValue
                                )
                            requirements.add(text)
                        }
                    }
                }
                // A null number becomes 0.0. Whole values show when they differ exactly from the
                // default.
                Requirement.ValueType.NUM_LIST -> {
                    val stateReq = state.getNumberValue() ?: 0.0
                    if (stateReq.minus(stateReq.toInt()) == 0.0) {
                        if (value.getDecimalValue() != stateReq) {
                            val formattedValue = integerFormat.format(stateReq.toLong())
                            val text =
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.getName(),
                                    formattedValue
                                )
                            requirements.add(text)
                        }
                    } else if (value.getDecimalValue().toLong() != stateReq.toLong()) {
                        // Fractional values show only when their integer part differs from the
                        // default's. Example: default 2.0 with state 2.5 adds nothing, while state
                        // 3.5 adds a line.
                        val checkEmptyValue: String = stateReq.toString()
                        if (!TextUtils.isEmpty(checkEmptyValue)) {
                            val decimalPlaces: Int = NumberUtils.getDecimalPlaces(stateReq.toFloat())
                            val formatter = AmountFormatter(decimalFormat, decimalPlaces)
                            val text =
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.getName(),
                                    formatter.format(checkEmptyValue, stateReq)
                                )
                            requirements.add(text)
                        }
                    }
                }
                // The stored number is an index into the list of value strings, truncated by
                // toInt. Example: with three values, 1.0 picks the second, and 3.0 is out of range
                // and adds nothing.
                Requirement.ValueType.ENUM -> {
                    val stateReq = state.getNumberValue() ?: 0.0
                    val stateReqValues = value.getTypeStrListValues()
                    if (stateReqValues != null && stateReqValues.size > stateReq) {
                        val elem = stateReqValues[stateReq.toInt()]
                        // A null entry adds nothing; an empty one is shown as a dash.
                        if (elem != null) {
                            val text =
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.getName(),
                                    if (TextUtils.isEmpty(elem)) "—" else elem
                                )
                            requirements.add(text)
                        }
                    }
                }
                // A string requirement shows only when its state value is non-empty.
                Requirement.ValueType.STR -> {
                    val stateReq = state.getStringValue() ?: ""
                    if (stateReq.isNotEmpty()) {
                        val text =
                            String.format("%1\$s - %2\$s", requirement.getName(),
                                stateReq)
                        requirements.add(text)
                    }
                }
                Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                    val attrTimestamp = state.getNumberValue()?.toLong() ?: 0L
                    if (attrTimestamp > 0) {
                        // The shown timestamp is the stored seconds turned into milliseconds. For
                        // example, 1000 gives Date(1000000).
                        val attrTime: Long = attrTimestamp * 1000L
                        val dateObj = Date(attrTime)
                        // DATE uses a date-only pattern. DATE_TIME adds hours and minutes, plus
                        // seconds when the requirement's value asks for them. Zero or negative
                        // timestamps and an empty formatted result add no line.
                        val format =
                            if (valueType == Requirement.ValueType.DATE) {
                                "dd.MM.yyyy"
                            } else {
                                if (requirement.getValue().isUseSecondsForDateTime()) {
                                    "dd.MM.yyyy HH:mm:ss"
                                } else {
                                    "dd.MM.yyyy HH:mm"
                                }
                            }
                        val timeInfo = TimeProvider.getInstance().formatDate(dateObj, format)
                        if (timeInfo.isNotEmpty()) {
                            val text =
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.getName(),
                                    timeInfo
                                )
                            requirements.add(text)
                        }
                    }
                }
                else -> {
                }
            }
        }

        return requirements
    }

    /**
     * When comments are allowed, shows the updated order's comment, or a dash if it has none. When
     * they are not, the whole section, including the tap area, is GONE. With comments allowed but
     * no updated order, nothing changes.
     */
    private fun updateCommentViews() {
        if (OrderProvider.getInstance().isCommentAllowed()) {
            val order = OrderProvider.getInstance().getUpdatedOrder()
            if (order != null) {
                if (order.getComment() != null && order.getComment()!!.isNotEmpty()) {
                    commentContentTextView.text = order.getComment()
                } else {
                    commentContentTextView.text = "—"
                }

                commentTitleTextView.visibility = VISIBLE
                commentContentTextView.visibility = VISIBLE
                if (isOrderOwner()) {
                    commentEditImageView.visibility = VISIBLE
                } else {
                    commentEditImageView.visibility = INVISIBLE
                }
                commentDivider.visibility = VISIBLE
            }
        } else {
            commentTitleTextView.visibility = GONE
            commentContentTextView.visibility = GONE
            commentEditImageView.visibility = GONE
            commentDivider.visibility = GONE
            commentClickable.visibility = GONE
        }
    }

    /**
     * Row view for one requirement line: full width, sans-serif, secondary text size, at most two
     * lines with an ellipsis at the end.
     */
    private fun createRequirementTextView(context: Context): EllipsizedTextView {
        val requireContext = EllipsizedTextView(context)
        requireContext.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT)
        requireContext.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        requireContext.setTextColor(ContextCompat.getColor(context,
            R.color.disabled_marker_color))
        requireContext.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.secondary_text_size))
        requireContext.maxLines = 2
        requireContext.ellipsize = TextUtils.TruncateAt.END
        return requireContext
    }

    /**
     * Phone section for friend orders, read from the updated order. With the feature off, the
     * section and its tap area are GONE; with no updated order nothing changes.
     */
    private fun updatePhoneViews() {
        if (OrderProvider.getInstance().isFriendOrderAllowed()) {
            val order = OrderProvider.getInstance().getUpdatedOrder()
            val deviceId = AuthManager.getInstance().getStoredLogin()

            if (order == null) {
                return
            }

            // The number is shown only when it is non-empty, the stored login is non-empty, and
            // the two differ. Example: a phone to dial equal to the stored login shows a dash, as
            // does an empty stored login.
            if (order.getPhoneToDial() != null && order.getPhoneToDial()!!.isNotEmpty() &&
                !deviceId.isNullOrEmpty() &&
                order.getPhoneToDial() != deviceId) {
                // The passenger name follows the formatted number after a space; a null name
                // leaves a trailing space.
                val passengerName = order.getPassenger() ?: ""

                phoneContentTextView.text = formatPhoneNumber(
                    order.getPhoneToDial() ?: "") + ' ' +
                        passengerName
            } else {
                phoneContentTextView.text = "—"
            }

            phoneTitleTextView.visibility = VISIBLE
            if (isOrderOwner()) {
                phoneEditImageView.visibility = VISIBLE
            } else {
                phoneEditImageView.visibility = INVISIBLE
            }
            phoneContentTextView.visibility = VISIBLE
            // The divider shows only for prior orders.
            if (order.isPrior()) {
                phoneDivider.visibility = VISIBLE
            } else {
                phoneDivider.visibility = GONE
            }
        } else {
            phoneTitleTextView.visibility = GONE
            phoneEditImageView.visibility = GONE
            phoneContentTextView.visibility = GONE
            phoneDivider.visibility = GONE
            phoneClickable.visibility = GONE
        }
    }

    /**
     * Formats a raw number through a slot mask; an empty input returns null.
     */
    private fun formatPhoneNumber(phone: String): String? {
        if (TextUtils.isEmpty(phone)) {
            return null
        }
        val phoneMask = AuthManager.getInstance().getDeviceId()
        // The mask string comes from AuthManager.getDeviceId, with every HASH character replaced
        // by UNDERSCORE (ignoring case) before parsing. A null value uses
        // DefaultPhoneSlots.fullPhoneSlots.
        val slots: Array<PhoneSlot> = if (phoneMask == null) {
            DefaultPhoneSlots.fullPhoneSlots
        } else {
            PhoneSlotParser().parse(
                phoneMask.replace(
                    PhoneNumberFormatter.HASH.toString(),
                    PhoneNumberFormatter.UNDERSCORE.toString(),
                    true
                )
            )
        }
        val mask = MaskedText.fromSlots(slots)
        // The number is appended to the mask built from those slots, and the mask's text is
        // returned.
        mask.appendText(phone)
        return mask.toString()
    }

    /**
     * Flight-number row, shown for prior orders when the feature is allowed.
     */
    private fun updateFlightNumberViews() {
        val orderProvider = OrderProvider.getInstance()
        val currentOrder = orderProvider.getUpdatedOrder()
        val canEditOrder = orderProvider.canEditOrder()
        // A read-only order without a flight number hides the row at once, before the feature and
        // prior-order checks.
        if (!canEditOrder && currentOrder != null && currentOrder.getFlightNumber().isNullOrEmpty()) {
            flightNumberIcon.visibility = GONE
            flightNumberTitleTextView.visibility = GONE
            flightNumberNumberTextView.visibility = GONE
            flightNumberClickableView.visibility = GONE
            return
        }

        // The prior-order check uses the active order, while the text comes from the updated
        // order; with no updated order the old text stays.
        if (orderProvider.isFlightNumberAllowed() && isPriorOrder()) {
            if (currentOrder != null) {
                flightNumberTitleTextView.setText(R.string.menu_select_flight_number_title)
                flightNumberNumberTextView.text =
                    if (currentOrder.getFlightNumber().isNullOrEmpty()) "—" else currentOrder.getFlightNumber()
            }
            // The edit icon needs live edit permission, ownership, and a prior order not converted
            // to a current one. Otherwise it is INVISIBLE and keeps its space.
            flightNumberIcon.visibility =
                if (orderProvider.canEditOrder() && isOrderOwner() && isPriorNotConverted()
                ) VISIBLE else INVISIBLE
            flightNumberTitleTextView.visibility = VISIBLE
            flightNumberNumberTextView.visibility = VISIBLE
            flightNumberClickableView.visibility = VISIBLE
        } else {
            flightNumberIcon.visibility = GONE
            flightNumberTitleTextView.visibility = GONE
            flightNumberNumberTextView.visibility = GONE
            flightNumberClickableView.visibility = GONE
        }
    }

    private fun setPartnerArrowIcon() {
        partnerInfoImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
    }

    /**
     * Full redraw. updateClickableStates runs before updateRequirementsAndState, so it sees
     * editAllowed from the previous refresh, and the track disable and posted icon update there
     * override it. The edit-icon pass in updateRequirementsAndState comes after updateCommentViews
     * and updatePhoneViews, so the read-only hiding wins over them.
     */
    override fun refreshContent() {
        ordersAddressView.updateView()
        updateCrewInfo()
        updatePartnerVisibility()
        updateStatusMessage()
        updateClickableStates()
        updateOrdersAddress()
        updateTariffName()
        updateOrderCost()
        updatePaymentVisibility()
        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updatePhoneViews()
        updateRequirementsAndState()
        updateFlightNumberViews()
    }

    /**
     * False without an active order.
     */
    private fun isPriorOrder(): Boolean {
        val currentOrder = OrderProvider.getInstance().getActiveOrder()
        return currentOrder?.isPrior() ?: false
    }

    /**
     * False without an active order. Otherwise true while a prior order has not been converted to
     * a current one.
     */
    private fun isPriorNotConverted(): Boolean {
        val order = OrderProvider.getInstance().getActiveOrder() ?: return false
        val priorOrderMarkedAsOnline: Boolean = order.isPriorOrderConvertedToCurrent()
        return !priorOrderMarkedAsOnline
    }

    /**
     * Updates only the status line and its ticker or animator, without the rest of refreshContent.
     */
    fun refreshStatusMessage() {
        updateStatusMessage()
    }

    /**
     * Stops the ticker, tells the crew view to dispose its load, and releases the animator. Until
     * then the ticker keeps posting to statusMessage every second.
     */
    fun clearViews() {
        resetStatusMessage()
        crewInfoView.disposeLoad()

        subStatusAnimator?.release()
        subStatusAnimator = null
    }

    /**
     * Passes the caller's composite to the crew view's adapter; this view does not dispose it.
     */
    fun setDisposable(disposable: CompositeDisposable) {
        crewInfoView.initAdapter(disposable)
    }

    /**
     * Disposes and forgets the ticker when one runs, then restores default line spacing in every
     * case.
     */
    private fun resetStatusMessage() {
        if (autoSearchDisposable != null) {
            autoSearchDisposable!!.dispose()
            autoSearchDisposable = null
        }
        statusMessage.setLineSpacing(0f, 1f)
    }

    companion object {
        /**
         * Shared across every instance. buildRequirementLines changes only copies of
         * decimalFormat.
         */
        private val integerFormat: DecimalFormat = DecimalFormats.integerFormat()
        /**
         * The fractional NUM_LIST case hands this instance itself, not a copy, to AmountFormatter,
         * while the decimal NUM case clones it first.
         */
        private val decimalFormat: DecimalFormat = DecimalFormats.decimalFormat()
    }
}
