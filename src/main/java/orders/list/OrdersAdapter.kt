/*
 * Renders a RecyclerView list of orders where each entry is either a created order or a draft.
 * onBindViewHolder hands each row to OrderViewHolder.bind, which picks a set of binders by the
 * order's runtime type. Created orders get a time/id header, employee, estimate, departure, stops,
 * destination, status and assigned crew. Drafts get a hidden header, a preliminary cost, a fixed
 * status, no crew, and addresses converted from AddressBeforeCreating to AddressAfterCreating.
 * Holders are reused, so each binder sets text and visibility for the views it owns; crew types
 * come from the CrewTypesCache singleton, with FakeCrewType as the fallback.
 */
package orders.list

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.format.DateUtils2
import format.OrderDateUtils
import app.language2.LanguageManager
import app.order.OrderProvider
import app.orders2.PaymentController
import app.tracking.CrewTypesCache
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryPreferences
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone
import ru.zenrenix.taxophone.utils.BitmapUtils
import ordertime.TimeProvider
import java.util.Date

/**
 * Replacing items does not redraw anything by itself, because the default setter of items makes no
 * notify call.
 */
class OrdersAdapter : BaseRecyclerAdapter() {
    /**
     * Taken once from the application when the adapter is built, so string lookups, dimensions and
     * stop-view inflation all use the application context rather than the parent view's context.
     */
    private val context: Context = TaxophoneApplication.getContext()

    /**
     * Entries may be null. A null entry, or any Order that is neither CreatedOrder nor
     * UncreatedOrder, makes bind return early, so that row keeps whatever the holder showed
     * before.
     */
    var items: List<Order?> = ArrayList()

    /**
     * Never null: when the cache has no selected crew type, each read builds a new FakeCrewType,
     * so callers can call needToShowEstimate without a null check.
     */
    private val currentCrewType: CrewType
        private get() {
            var type = CrewTypesCache.getInstance().selectedCrewType
            if (type == null) type = FakeCrewType()
            return type
        }

    /**
     * The cache is queried only for a non-null order with a positive crewGroupId. For example,
     * crewGroupId 0 skips the lookup, and an id the cache does not know returns null; both cases
     * yield a FakeCrewType.
     */
    private fun findCrewTypeForOrder(order: CreatedOrder?): CrewType {
        var type: CrewType? = null
        if (order != null && order.crewGroupId > 0) {
            type = CrewTypesCache.getInstance().findCrewType(order.crewGroupId)
        }
        if (type == null) type = FakeCrewType()
        return type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates OrderViewHolder; a holder of any
     * other class would throw ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindOrder(holder as OrderViewHolder, position)
    }

    /**
     * position indexes items directly, so it must lie in 0 until items.size or the list access
     * throws.
     */
    fun bindOrder(holder: OrderViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    /**
     * attachToRoot is false so the parent's layout params apply to the row while RecyclerView
     * itself adds the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_orders, parent, false)
        return OrderViewHolder(view)
    }

    /**
     * Inner so it can use the adapter's context, the crew-type helpers and bindItemView.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Container passed to the base adapter's bindItemView as the last step of a successful
         * bind.
         */
        private val itemsView: ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val consumerText: TextView = itemView.findViewById(R.id.order_consumer)
        private val itemIdText: TextView = itemView.findViewById(R.id.order_item_id)
        private val headerText: TextView = itemView.findViewById(R.id.order_item_header)
        private val totalAmountText: TextView = itemView.findViewById(R.id.total_amount)
        /**
         * These four fields are wired to the departure_* views despite their arrival prefix, and
         * only the departure binders fill them.
         */
        private val arrivalIcon: ImageView = itemView.findViewById(R.id.departure_icon)
        private val destinationIcon: ImageView = itemView.findViewById(R.id.destination_icon)
        private val arrivalTitle: TextView = itemView.findViewById(R.id.departure_title)
        private val arrivalSubtitle: TextView = itemView.findViewById(R.id.departure_subtitle)
        private val arrivalPlaceHolder: TextView = itemView.findViewById(R.id.departure_placeholder)
        /**
         * These three are wired to the arrival_* views; the destination binders fill them together
         * with destinationIcon.
         */
        private val destinationTitle: TextView = itemView.findViewById(R.id.arrival_title)
        private val destinationSubtitle: TextView = itemView.findViewById(R.id.arrival_subtitle)
        private val destinationPlaceHolder: TextView = itemView.findViewById(R.id.arrival_placeholder)
        /**
         * Rebuilt on every bind that has stops, with one inflated child per stop.
         */
        private val stopsBlock: LinearLayout = itemView.findViewById(R.id.stops_block)
        /**
         * Only the draft path sets this view's visibility; the created path sets only its text,
         * and some of its branches return without touching it.
         */
        private val statusText: TextView = itemView.findViewById(R.id.order_status)
        private val crewText: TextView = itemView.findViewById(R.id.assigned_crew)
        private val crewNumberText: TextView = itemView.findViewById(R.id.assigned_crew_number)

        /**
         * Shows the block, clears any children left from an earlier bind of this reused holder,
         * then adds one inflated row per stop. Each row shows either a title and subtitle, or only
         * a placeholder when the address has no subtitle.
         */
        private fun bindStopViews(stops: List<AddressAfterCreating>) {
            stopsBlock.visibility = View.VISIBLE
            if (stopsBlock.childCount > 0) {
                stopsBlock.removeAllViews()
            }
            for (address in stops) {
                // When inflation returns null, that stop is skipped and the others are still
                // added.
                val stopView: View = inflateStopView() ?: continue
                val placeholder = stopView.findViewById<TextView>(R.id.address_placeholder)
                val title = stopView.findViewById<TextView>(R.id.address_title)
                val subtitle = stopView.findViewById<TextView>(R.id.address_subtitle)
                val startTime = stopView.findViewById<TextView>(R.id.stop_time_start)
                val waitTime = stopView.findViewById<TextView>(R.id.stop_time_end)
                // The predicate it <= ' ' strips spaces and control characters from both ends,
                // like Java's String.trim.
                var titleText: String =
                    address.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ").trim { it <= ' ' }
                // drop a trailing comma left after trimming
                if (titleText.length > 1 && titleText.endsWith(",")) {
                    // The length > 1 guard leaves a lone "," unchanged. For example, "Main st 5,"
                    // becomes "Main st 5".
                    titleText = titleText.substring(0, titleText.length - 1)
                }
                // No subtitle: the whole text goes into the placeholder and the title and subtitle
                // are cleared. addressText is built the same way as titleText, and
                // getStrangeAddress with a ", " separator fills it when it is empty.
                if (TextUtils.isEmpty(address.addressSubtitle)) {
                    var addressText = address.getAddressTitle(
                        AddressAfterCreating.AddressTitleType.ARRIVAL,
                        " "
                    ).trim { it <= ' ' }
                    if (addressText.length > 1 && addressText.endsWith(",")) {
                        addressText = addressText.substring(0, addressText.length - 1)
                    }
                    if (addressText.isEmpty()) {
                        addressText = AddressAfterCreating.getStrangeAddress(
                            address,
                            AddressAfterCreating.AddressTitleType.ARRIVAL,
                            ", "
                        )
                    }
                    title.text = null
                    subtitle.text = null
                    placeholder.text = addressText
                } else {
                    // With a subtitle, the trimmed title falls back to getStrangeAddress only when
                    // it ended up empty.
                    if (titleText.isEmpty()) {
                        titleText = AddressAfterCreating.getStrangeAddress(
                            address,
                            AddressAfterCreating.AddressTitleType.ARRIVAL,
                            ", "
                        )
                    }
                    placeholder.text = null
                    title.text = titleText
                    subtitle.text = address.addressSubtitle
                }
                stopsBlock.addView(stopView)
                // Both stop-time views are hidden, so rows in this list show addresses without
                // times.
                startTime.visibility = View.GONE
                waitTime.visibility = View.GONE
                // The cast needs the title's parent in the stop layout to be a ConstraintLayout,
                // or it throws. The small_margin dimension is truncated to whole pixels by toInt.
                var p = title.layoutParams as ConstraintLayout.LayoutParams
                p.leftMargin =
                    context.resources.getDimension(R.dimen.small_margin).toInt()
                title.layoutParams = p
            }
        }

        /**
         * Inflated with a null root, so the stop layout's own root layout_width and layout_height
         * are dropped, and stopsBlock.addView applies LinearLayout's default params instead.
         */
        private fun inflateStopView(): View? {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            @SuppressLint("InflateParams") val view: View? =
                inflater.inflate(R.layout.layout_order_history_detail_single_address, null)
            return view
        }

        /**
         * Returns an empty string when the order's crewGroupId is not in the cache. Otherwise it
         * adds a "~" prefix unless the crew type marks estimates as final, then formats totalSum
         * with the gateway code as the format pattern under the system locale.
         */
        private fun formatPrice(order: CreatedOrder): String {
            var result: String? = null
            val crewTypesCache = CrewTypesCache.getInstance()
            val crewType = crewTypesCache.findCrewType(order.crewGroupId)
            if (crewType != null) {
                result = if (crewType.isEstimateIsFinal) "" else "~"
                result += String.format(
                    LanguageManager.getInstance().systemLocale,
                    PaymentController.getInstance().gatewayCode, order.totalSum
                )
            }
            if (result == null) result = ""
            return result
        }

        /**
         * Parses the driver's arrival time and subtracts the current time converted by
         * TimeProvider.toLocal. More than one minute left gives a minutes string; anything else,
         * including times already past, gives the "arrive now" string; a null or empty time gives
         * null.
         */
        private fun formatTimeLeft(order: CreatedOrder): String? {
            val timeLeftBeforeArrival = order.timeThatDriverSetAsArrival
            var formattedTimeLeft: String?
            if (!TextUtils.isEmpty(timeLeftBeforeArrival)) {
                val format: Date = DateUtils2.parse(timeLeftBeforeArrival)
                val packageTimeMS: Long =
                    format.getTime() - TimeProvider.getInstance().toLocal(Date()).getTime()
                formattedTimeLeft = if (packageTimeMS > 60000L) {
                    // Integer division truncates: 150000 ms gives 2 minutes, and 119999 ms gives
                    // 1.
                    val minutes = packageTimeMS / (60 * 1000)
                    context.getString(R.string.time_minutes_abbr, minutes)
                } else {
                    context.getString(R.string.available_crews_time_to_arrive_now_2)
                }
            } else {
                formattedTimeLeft = null
            }
            return formattedTimeLeft
        }

        /**
         * Reads the selected crew type, not the order's crew type, and is false when nothing is
         * selected.
         */
        private val isDeliveryCrew: Boolean
            private get() {
                var result = false
                val crewTypesCache = CrewTypesCache.getInstance()
                val crewType: CrewType? = crewTypesCache.getSelectedCrewType()
                if (crewType != null) {
                    result = crewType.isDeliveryType
                }
                return result
            }

        /**
         * A null order counts as the current user's own order.
         */
        private fun isCurrentUserOrder(order: CreatedOrder?): Boolean {
            if (order == null) return true
            return order.isOrderOwner
        }

        /**
         * True only for orders the user does not own that are in waiting_confirm or
         * driver_refused. bindAssignedCrew hides the crew in that case.
         */
        private fun isWaitingOrDeclined(order: CreatedOrder): Boolean {
            val state = order.state
            var result = false
            result = !isCurrentUserOrder(order) && (state != null &&
                    (state == "waiting_confirm" || state == "driver_refused"))
            return result
        }

        /**
         * With no destination address, the arrival text views are cleared. The icon is always
         * set.
         */
        private fun bindArrivalAddress(order: CreatedOrder) {
            // Each view is made visible again because bindUncreatedArrival may have set it GONE on
            // an earlier bind of this reused holder.
            destinationIcon.setImageDrawable(
                BitmapUtils.getArrivalIcon(
                    R.drawable.ic_arrival,
                    R.color.accent
                )
            )
            destinationTitle.visibility = View.VISIBLE
            destinationSubtitle.visibility = View.VISIBLE
            destinationPlaceHolder.visibility = View.VISIBLE
            destinationIcon.visibility = View.VISIBLE
            val arrivalAddress = order.destinationAddress
            if (arrivalAddress != null) {
                // With a subtitle, the title is joined with a space, unlike departure, which uses
                // ", ", and it falls back to getStrangeAddress when empty. Without a subtitle, the
                // ", "-joined title goes into the placeholder and falls back to the address's own
                // title.
                if (!TextUtils.isEmpty(arrivalAddress.addressSubtitle)) {
                    val title = arrivalAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ")
                    val subtitle = arrivalAddress.addressSubtitle
                    var formattedTitle: String? = title
                    if (title.isEmpty()) formattedTitle =
                        AddressAfterCreating.getStrangeAddress(
                            arrivalAddress,
                            AddressAfterCreating.AddressTitleType.ARRIVAL,
                            ", "
                        )
                    destinationPlaceHolder.text = null
                    destinationTitle.text = formattedTitle
                    destinationSubtitle.text = subtitle
                } else {
                    val title = arrivalAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")!!
                    val placeHolder = if (title.isEmpty()) arrivalAddress.title else title
                    destinationTitle.text = null
                    destinationSubtitle.text = null
                    destinationPlaceHolder.text = placeHolder
                }
            } else {
                destinationTitle.text = null
                destinationSubtitle.text = null
                destinationPlaceHolder.text = null
            }
        }

        /**
         * Shows the destination only when OrderProvider has destinations enabled and the selected
         * crew type is not a delivery type. Otherwise it clears and hides the whole destination
         * row and the stops block.
         */
        private fun bindUncreatedArrival(order: UncreatedOrder) {
            var shouldBind: Boolean = OrderProvider.getInstance().isDestinationEnabled
            shouldBind = shouldBind && !isDeliveryCrew
            if (shouldBind) {
                destinationIcon.setImageDrawable(
                    BitmapUtils.getArrivalIcon(
                        R.drawable.ic_arrival,
                        R.color.accent
                    )
                )
                destinationTitle.visibility = View.VISIBLE
                destinationSubtitle.visibility = View.VISIBLE
                destinationPlaceHolder.visibility = View.VISIBLE
                destinationIcon.visibility = View.VISIBLE
                val arrivalAddressOrigin: AddressBeforeCreating? =
                    order.destinationAddress
                if (arrivalAddressOrigin != null) {
                    // Converting to AddressAfterCreating lets drafts reuse the same title,
                    // subtitle and getStrangeAddress logic as created orders.
                    val arrivalAddress = AddressAfterCreating(arrivalAddressOrigin, true)
                    if (!TextUtils.isEmpty(arrivalAddress.addressSubtitle)) {
                        val title = arrivalAddress
                            .getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, " ")
                        val subtitle = arrivalAddress.addressSubtitle
                        var formattedTitle: String? = title
                        if (title.isEmpty()) formattedTitle =
                            AddressAfterCreating.getStrangeAddress(
                                arrivalAddress,
                                AddressAfterCreating.AddressTitleType.ARRIVAL,
                                ", "
                            )
                        destinationPlaceHolder.text = null
                        destinationTitle.text = formattedTitle
                        destinationSubtitle.text = subtitle
                    } else {
                        val title = arrivalAddress
                            .getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, ", ")!!
                        val placeHolder = if (title.isEmpty()) arrivalAddress.title else title
                        destinationTitle.text = null
                        destinationSubtitle.text = null
                        destinationPlaceHolder.text = placeHolder
                    }
                } else {
                    destinationPlaceHolder.setText(R.string.orders_activity_empty_address)
                    destinationTitle.text = null
                    destinationSubtitle.text = null
                }
            } else {
                destinationTitle.text = null
                destinationSubtitle.text = null
                destinationPlaceHolder.text = null
                destinationIcon.setImageDrawable(null)
                destinationTitle.visibility = View.GONE
                destinationSubtitle.visibility = View.GONE
                destinationPlaceHolder.visibility = View.GONE
                destinationIcon.visibility = View.GONE
                // bind calls bindUncreatedStops before this method, so this GONE overrides stops
                // that bindStopViews had just shown. Swapping those two calls would let stops show
                // with the destination disabled.
                stopsBlock.visibility = View.GONE
            }
        }

        /**
         * The name is shown only when it is non-empty and employeeId is positive. INVISIBLE,
         * rather than GONE, keeps the view's space in the row.
         */
        private fun bindEmployee(order: CreatedOrder?) {
            val employeeName = order?.employeeName
            val visibility: Int
            if (order != null && !TextUtils.isEmpty(employeeName) && order.employeeId > 0) {
                consumerText.text = employeeName
                visibility = View.VISIBLE
            } else {
                visibility = View.INVISIBLE
                consumerText.text = null
            }
            consumerText.visibility = visibility
        }

        /**
         * Color and title are joined with a space and then trimmed, so when both are null, " "
         * trims to "" and the view is hidden. With only the title "Sedan", " Sedan" becomes
         * "Sedan". The number view is shown independently of the text view.
         */
        private fun bindAssignedCrew(order: CreatedOrder) {
            val assignedCrew = order.assignedCrew
            if (assignedCrew != null && !isWaitingOrDeclined(order)) {
                val carColor = assignedCrew.carColor
                val carTitle = assignedCrew.titleWithoutColor
                val carNumber = assignedCrew.carNumber
                val carText = String.format("%s %s", carColor ?: "", carTitle ?: "").trim()
                if (carText.isNotEmpty()) {
                    crewText.text = carText
                    crewText.visibility = View.VISIBLE
                } else {
                    crewText.text = null
                    crewText.visibility = View.GONE
                }
                if (carNumber != null && carNumber.isNotEmpty()) {
                    crewNumberText.text = carNumber
                    crewNumberText.visibility = View.VISIBLE
                } else {
                    crewNumberText.text = null
                    crewNumberText.visibility = View.GONE
                }
            } else {
                crewText.text = null
                crewText.visibility = View.GONE
                crewNumberText.text = null
                crewNumberText.visibility = View.GONE
            }
        }

        /**
         * Same result as the hidden branch of bindAssignedCrew; drafts never have a crew.
         */
        private fun clearAssignedCrew() {
            crewText.text = null
            crewText.visibility = View.GONE
            crewNumberText.text = null
            crewNumberText.visibility = View.GONE
        }

        /**
         * Only the icon and texts are set here; no code in this adapter changes the departure
         * views' visibility. With a subtitle, the title is joined with ", "; without one, the
         * placeholder falls back to the address's own title.
         */
        private fun bindDepartureAddress(order: CreatedOrder) {
            arrivalIcon.setImageDrawable(
                BitmapUtils.getDepartureIcon(
                    R.drawable.ic_departure,
                    R.color.accent
                )
            )
            val departureAddress = order.departureAddress
            if (departureAddress != null) {
                if (!TextUtils.isEmpty(departureAddress.addressSubtitle)) {
                    val title = departureAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ")
                    val subtitle = departureAddress.addressSubtitle
                    var formattedTitle: String? = title
                    if (title.isEmpty()) formattedTitle =
                        AddressAfterCreating.getStrangeAddress(
                            departureAddress,
                            AddressAfterCreating.AddressTitleType.DEPARTURE,
                            ", "
                        )
                    arrivalPlaceHolder.text = null
                    arrivalTitle.text = formattedTitle
                    arrivalSubtitle.text = subtitle
                } else {
                    val title = departureAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ")!!
                    val placeHolder = if (title.isEmpty()) departureAddress.title else title
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                    arrivalPlaceHolder.text = placeHolder
                }
            } else {
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceHolder.text = null
            }
        }

        /**
         * Mirrors bindDepartureAddress after converting each AddressBeforeCreating to
         * AddressAfterCreating.
         */
        private fun bindUncreatedDeparture(order: UncreatedOrder) {
            arrivalIcon.setImageDrawable(
                BitmapUtils.getDepartureIcon(
                    R.drawable.ic_departure,
                    R.color.accent
                )
            )
            val departureAddressOrigin: AddressBeforeCreating? =
                order.departureAddress
            if (departureAddressOrigin != null) {
                val departureAddress = AddressAfterCreating(departureAddressOrigin, true)
                if (!TextUtils.isEmpty(departureAddress.addressSubtitle)) {
                    val title = departureAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ")
                    val subtitle = departureAddress.addressSubtitle
                    var formattedTitle: String? = title
                    if (title.isEmpty()) formattedTitle =
                        AddressAfterCreating.getStrangeAddress(
                            departureAddress,
                            AddressAfterCreating.AddressTitleType.DEPARTURE,
                            ", "
                        )
                    arrivalPlaceHolder.text = null
                    arrivalTitle.text = formattedTitle
                    arrivalSubtitle.text = subtitle
                } else {
                    val title = departureAddress
                        .getAddressTitle(AddressAfterCreating.AddressTitleType.DEPARTURE, ", ")!!
                    val placeHolder = if (title.isEmpty()) departureAddress.title else title
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                    arrivalPlaceHolder.text = placeHolder
                }
            }
        }

        /**
         * The order id is shown only when the company's settings allow it. The header shows the
         * create time, parsed and formatted as in the orders history.
         */
        private fun bindOrderTime(order: CreatedOrder) {
            // A new formatter and a new preferences object are made on every bind, so the id
            // setting is read again each time a row binds.
            val formatter = OrdersHistoryFormatter()
            val visibility: Int
            if (OrdersHistoryPreferences().isOrderIdShown) {
                visibility = View.VISIBLE
                itemIdText.text = formatter.formatCreatedOrderNumber(order)
            } else {
                visibility = View.GONE
                itemIdText.text = null
            }
            itemIdText.visibility = visibility
            val timeStamp = order.createTime
            val orderTime = formatter.parseDate(timeStamp)
            val orderTimeStr = formatter.formatDateTime(orderTime)
            // Visibility is reset because hideOrderTime makes the header INVISIBLE when this
            // holder last showed a draft.
            headerText.visibility = View.VISIBLE
            headerText.text = orderTimeStr
        }

        /**
         * INVISIBLE keeps the header and id space, so draft rows keep the same header height.
         */
        private fun hideOrderTime() {
            itemIdText.visibility = View.INVISIBLE
            itemIdText.text = null
            headerText.visibility = View.INVISIBLE
            headerText.text = null
        }

        /**
         * Checks run in order: an owned auction order with no crew first, then non-prior orders by
         * state, then prior orders. A null state returns without touching statusText, which then
         * keeps its text from an earlier bind.
         */
        private fun bindOrderState(order: CreatedOrder) {
            if (order.isAuction && !order.isCrewAssigned && order.isOrderOwner) {
                statusText.text = context.getString(R.string.order_list_state_auto_auction)
                return
            }
            var state: String?
            if (!order.isPrior) {
                state = order.state
                if (state == null) {
                    return
                }
                val displayStatusId: Int
                displayStatusId = when (state) {
                    "new" -> if (OrderProvider.getInstance().isApiVersionOk2) R.string.suggested_crew_msg else R.string.order_list_state_auto_search
                    "waiting_confirm" -> if (isCurrentUserOrder(order)) R.string.available_crews_status_checking_availability else R.string.order_list_state_auto_search
                    "crew_assigned" -> {
                        // formatTimeLeft can be called up to three times, and each call reads the
                        // clock. A match with the "arrive now" string shows only that string.
                        // Otherwise the text is the elapsed-time label, a space and the minutes. A
                        // null time gives the label plus a trailing space, and a less-than-minute
                        // flag gives a leading space.
                        if (formatTimeLeft(order)
                                .equals(context.getString(R.string.available_crews_time_to_arrive_now_2), ignoreCase = true)
                        ) {
                            statusText.text = formatTimeLeft(order)
                            return
                        }
                        val formattedMins = if (order.isTimeLeftBeforeArrivalLessThenMinute)
                            ""
                        else
                            context.getString(R.string.available_crews_status_elapsed_time)
                        statusText.text = String.format("%s %s", formattedMins, formatTimeLeft(order) ?: "")
                        return
                    }
                    "driver_refused" -> if (isCurrentUserOrder(order)) R.string.order_state_driver_refused_desc else R.string.order_list_state_auto_search
                    "moving_to_source_address" -> R.string.available_crews_time_to_arrive_now_2
                    "crew_at_place" -> R.string.available_crews_status_crew_arrived_to_departure_address
                    "client_inside" -> R.string.available_crews_status_on_the_way
                    "calc_completed" -> R.string.order_state_pay_type_defined_desc
                    "finished" -> R.string.order_list_state_complete
                    "in_queue" -> R.string.order_in_queue
                    "aborted" -> R.string.special_transport_work_status_client_aborted
                    "pay_type_defined" -> R.string.order_state_pay_type_defined_desc
                    else -> R.string.order_list_state_auto_search
                }
                statusText.text = context.getString(displayStatusId)
            } else {
                // Prior orders show the aborted text, or the accepted message formatted by
                // OrderDateUtils.formatOrderTime. That message needs both the driver's arrival
                // time and the departure timezone; without them the method returns and leaves the
                // old text.
                state = order.state
                if (state == null) return
                if (state == "aborted") statusText.text =
                    context.getString(R.string.special_transport_work_status_client_aborted) else {
                    val timeThatDriverSetAsArrival: String? = order.timeThatDriverSetAsArrival
                    val departureTimezone: TaxophoneTimeZone? = order.departureTimezone
                    if (timeThatDriverSetAsArrival == null || departureTimezone == null) {
                        return
                    }
                    val htmlText: String = context.getString(
                        R.string.pre_order_accepted_message,
                        OrderDateUtils.formatOrderTime(order, true)
                    )
                    statusText.text = htmlText
                }
            }
        }

        /**
         * Draft rows always show the uncreated text and force the status view visible.
         */
        private fun bindUncreatedState() {
            statusText.text = context.getString(R.string.order_list_state_uncreated)
            statusText.visibility = View.VISIBLE
        }

        /**
         * Null stop entries are dropped. When the list is empty or all its entries are null, the
         * block is hidden instead of keeping an earlier row's children visible.
         */
        private fun bindCreatedStops(order: CreatedOrder) {
            val stops = order.stopsAddress
            if (stops.isNotEmpty()) {
                val processedStops: MutableList<AddressAfterCreating> =
                    ArrayList<AddressAfterCreating>()
                for (stop in stops) {
                    if (stop != null) {
                        processedStops.add(stop)
                    }
                }
                if (processedStops.isNotEmpty()) {
                    bindStopViews(processedStops)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        /**
         * Same as bindCreatedStops, but each non-null stop is first wrapped as
         * AddressAfterCreating.
         */
        private fun bindUncreatedStops(order: UncreatedOrder) {
            val stops = order.stopsAddress
            if (stops.isNotEmpty()) {
                val processedStops: MutableList<AddressAfterCreating> =
                    ArrayList<AddressAfterCreating>()
                for (stop in stops) {
                    if (stop != null) {
                        val address = AddressAfterCreating(stop, true)
                        processedStops.add(address)
                    }
                }
                if (processedStops.isNotEmpty()) {
                    bindStopViews(processedStops)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        /**
         * Shown only when preliminary cost is enabled and the order's crew type says to show
         * estimates; an unknown crew group is judged by FakeCrewType. With formatted prices
         * enabled, PaymentController formats totalSum; otherwise the local formatPrice adds the
         * optional "~".
         */
        private fun bindEstimate(order: CreatedOrder?) {
            val provider = OrderProvider.getInstance()
            val hasFlag = provider.isPreliminaryCostEnabled
            val orderCrewType = findCrewTypeForOrder(order)
            val showEstimate = hasFlag && orderCrewType.needToShowEstimate()
            if (showEstimate) {
                if (order == null) return
                totalAmountText.text =
                    if (PaymentController.getInstance().isFormattedPriceEnabled()) PaymentController.getInstance()
                        .formatPrice(order.totalSum) else formatPrice(order)
                totalAmountText.visibility = View.VISIBLE
            } else {
                totalAmountText.text = null
                totalAmountText.visibility = View.INVISIBLE
            }
        }

        private fun bindPreliminaryCost(order: UncreatedOrder) {
            val provider = OrderProvider.getInstance()
            val hasFlag = provider.isPreliminaryCostEnabled
            // The visibility check uses the current crew type, while the cost lookup below uses
            // the selected crew type id that the draft's cost request sends.
            val currentCrewType = currentCrewType
            val showEstimate = hasFlag && currentCrewType.needToShowEstimate()
            // Three outcomes are tried in order: the cost from the preliminary info, a "from"
            // minimal cost when formatted prices are on, and a "from" minimal cost when minCost is
            // positive. If none applies, the amount is hidden.
            if (showEstimate) {
                val payProvider: PaymentController = PaymentController.getInstance()
                val crewTypeId = CrewTypesCache.getInstance().selectedCrewTypeId
                val crewType = CrewTypesCache.getInstance().findCrewType(crewTypeId)
                val preliminaryInfo: OrderPreliminaryInfo? =
                    OrderProvider.getInstance().getPreliminaryInfo()
                if (preliminaryInfo != null && crewType != null) {
                    val costForCrewGroup: OrderPreliminaryInfo.Cost =
                        preliminaryInfo.getCostForCrewGroup(crewType)
                    // A cost of zero or less also counts as final and gets no tilde. For example,
                    // cost 350 on a non-final crew type shows "~" plus the formatted 350, and cost
                    // 0 shows the formatted 0 alone.
                    val costIsFinal: Boolean =
                        crewType.isEstimateIsFinal || costForCrewGroup.cost <= 0
                    val tilde = if (!costIsFinal) "~" else ""
                    val formattedCost =
                        if (PaymentController.getInstance().isFormattedPriceEnabled()) payProvider.formatPrice(
                            costForCrewGroup.cost
                        ) else payProvider.formatTotal(costForCrewGroup.cost)
                    val preliminaryText: String = String.format(
                        "%s%s",
                        tilde,
                        formattedCost
                    )
                    totalAmountText.text = preliminaryText
                    totalAmountText.visibility = View.VISIBLE
                    return
                } else if (PaymentController.getInstance().isFormattedPriceEnabled() && crewType != null) {
                    val titleFormat: String =
                        TaxophoneApplication.getContext()
                            .getString(R.string.available_crew_minimal_cost_format_from)
                    val costWithoutHash: String = payProvider.formatPrice(crewType.minCost)
                    val preliminaryText = String.format(titleFormat, costWithoutHash)
                    totalAmountText.text = preliminaryText
                    totalAmountText.visibility = View.VISIBLE
                    return
                } else if (crewType != null && crewType.minCost > 0) {
                    val titleFormat: String =
                        TaxophoneApplication.getContext()
                            .getString(R.string.available_crew_minimal_cost_format_from)
                    val preliminaryText: String = String.format(
                        titleFormat, payProvider.formatTotal(crewType.minCost)
                    )
                    totalAmountText.text = preliminaryText
                    totalAmountText.visibility = View.VISIBLE
                    return
                }
            }
            totalAmountText.text = null
            totalAmountText.visibility = View.INVISIBLE
        }

        /**
         * Each binder resets its own views, so a reused holder loses the previous row's content.
         * Stops are bound before the destination on both paths, and on the draft path
         * bindUncreatedArrival may then hide the stops block.
         */
        fun bind(orderChecked: Order?, position: Int) {
            if (orderChecked is CreatedOrder) {
                bindOrderTime(orderChecked)
                bindEmployee(orderChecked)
                bindEstimate(orderChecked)
                bindDepartureAddress(orderChecked)
                bindCreatedStops(orderChecked)
                bindArrivalAddress(orderChecked)
                bindOrderState(orderChecked)
                bindAssignedCrew(orderChecked)
            } else if (orderChecked is UncreatedOrder) {
                hideOrderTime()
                bindPreliminaryCost(orderChecked)
                bindUncreatedState()
                clearAssignedCrew()
                bindUncreatedDeparture(orderChecked)
                bindUncreatedStops(orderChecked)
                bindUncreatedArrival(orderChecked)
            } else return
            // Reached only for a CreatedOrder or an UncreatedOrder; the base adapter gets the
            // container and the row's position.
            this@OrdersAdapter.bindItemView(itemsView, position)
        }
    }
}
