/*
 * Shows a popup menu of actions for one order-history entry and forwards the chosen action to a
 * listener. The caller passes the entry and listener through setItem and setListener before the
 * view is created. onCreateView strips the title and background, inflates the layout and runs the
 * bind steps, which show, hide or disable each row from the entry and OrderProvider flags. It then
 * anchors the window to the bottom. A click on a row goes to dispatchMenuAction, which dismisses
 * the dialog and calls the matching listener method. onStart sets a bottom-up animation and
 * onResume sizes the window to 75% of the screen width.
 */
package orders.history.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import fragments.BaseDialogFragment
import app.format.DateUtils2
import app.format.ScreenUtils
import app.logging.Logger2
import app.order.OrderProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ordertime.TimeProvider
import java.util.Calendar
import java.util.Date

class OrderHistoryOptionsDialog : BaseDialogFragment() {
    val cache = mutableMapOf<Any, Any?>()

    /**
     * One callback per menu row. Each receives the entry as it stands when the row is tapped,
     * which may be null.
     */
    interface MenuActionListener {
        fun onRepeatReverse(item: OrdersHistoryItem?)
        fun onInsertDeparture(item: OrdersHistoryItem?)
        fun onInsertArrival(item: OrdersHistoryItem?)
        fun onViewChat(item: OrdersHistoryItem?)
        fun onFiscalOperations(item: OrdersHistoryItem?)
        fun onDriverCall(item: OrdersHistoryItem?)
        fun onDeleteOrder(item: OrdersHistoryItem?)
    }

    /**
     * The bind steps read this once, during onCreateView. Setting it later does not rebind rows,
     * but dispatchMenuAction passes the newer value.
     */
    private var item: OrdersHistoryItem? = null
    /**
     * When null, tapping a row still dismisses the dialog, but nobody is notified.
     */
    private var listener: MenuActionListener? = null


    fun setItem(item: OrdersHistoryItem?) {
        this.item = item
    }

    fun setListener(listener: MenuActionListener?) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a dialog or window, this returns null before inflating, so no row is bound.
        val dialog = dialog ?: return null
        val window = dialog.window ?: return null
        // The window only accepts a feature request before content is attached to it, so this
        // comes before the inflated view is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)
        bindMenuItems(view)
        // Runs after binding, but it depends only on the window and resources, not on the rows.
        positionWindow(window)
        return view
    }

    private fun positionWindow(window: Window ) {
        val params = window.attributes
        // With bottom gravity, params.y is an offset upward from the bottom edge of the screen.
        window.setGravity(Gravity.BOTTOM)
        params.y = verticalMargin
        window.attributes = params
    }

    /**
     * Each dimension is truncated to an int before the sum. For example, 24.6px extra plus 2 ×
     * 8.5px small gives 24 + 16 = 40, not 41. The result is 0 when the fragment has no context.
     */
    private val verticalMargin: Int
         get() {
        val context = context ?: return 0
        val extra = context.resources.getDimension(R.dimen.extra_large_margin).toInt()
        val small = context.resources.getDimension(R.dimen.small_margin).toInt() * 2
        return extra + small
    }

    /**
     * When the item is null, most binders return early and leave their rows as the layout declares
     * them. bindDriverCall does no such early return.
     */
    private fun bindMenuItems(view: View) {
        // Fiscal operations
        bindFiscalOperations(view)
        // Repeat/Reverse
        bindRepeatReverse(view)
        // Insert departure
        bindInsertDeparture(view)
        // Insert arrival
        bindInsertArrival(view)
        // View chat
        bindViewChat(view)
        // Delete
        bindDeleteOrder(view)
        // Driver call
        bindDriverCall(view)
    }

    /**
     * The row is hidden only when both addresses are empty. If order creation is unavailable, the
     * row stays visible but is disabled.
     */
    private fun bindRepeatReverse(view: View? ) {
        if (item == null || view == null) return
        val arrival = item!!.arrivalAddress
        val departure = item!!.departureAddress
        val button = view.findViewById<TextView>(R.id.order_history_repeat_reverse)
        val delimiter = view.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)
        if (isAddressEmpty(arrival) && isAddressEmpty(departure)) {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        } else {
            button.setText(R.string.order_history_repeat_reverse)
            button.setOnClickListener { dispatchMenuAction(it) }
            if (!OrderProvider.getInstance().canCreateOrder()) {
                disableView(button)
            }
        }
    }

    /**
     * A blank title alone is not enough to count as empty. An address with a blank title but with
     * coordinates still counts as present.
     */
    private fun isAddressEmpty(address: AddressAfterCreating?): Boolean {
        return address == null || (TextUtils.isEmpty(address.title) && !address.withCoordinates())
    }

    private fun bindInsertDeparture(view: View? ) {
        if (item == null || view == null) return
        // When there is no departure address it counts as empty, so the row is hidden.
        val departure = item!!.departureAddress

        // Any exception while finding or updating these views is logged and swallowed, which
        // leaves the row in its layout state.
        try {
            val button = view.findViewById<TextView>(R.id.order_history_insert_departure)
            val delimiter = view.findViewById<View>(R.id.order_history_insert_departure_delimiter)

            if (isAddressEmpty(departure)) {
                button.visibility = View.GONE
                delimiter.visibility = View.GONE
            } else {
                button.setText(R.string.order_history_insert_departure)
                button.setOnClickListener { dispatchMenuAction(it) }
                if (!OrderProvider.getInstance().canCreateOrder()) {
                    disableView(button)
                }
            }
        } catch (e: Exception) {
            Logger2.getInstance().logException(e)
        }
    }

    private fun bindInsertArrival(view: View? ) {
        if (item == null || view == null) return
        val arrival = item!!.arrivalAddress
        val button = view.findViewById<TextView>(R.id.order_history_insert_arrival)
        val delimiter = view.findViewById<View>(R.id.order_history_insert_arrival_delimiter)

        // A provider with destinations turned off hides this row even when the arrival address is
        // filled in.
        if (isAddressEmpty(arrival) || !OrderProvider.getInstance().isDestinationEnabled()) {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        } else {
            button.setText(R.string.order_history_insert_arrival)
            button.setOnClickListener { dispatchMenuAction(it) }
            if (!OrderProvider.getInstance().canCreateOrder()) {
                disableView(button)
            }
        }
    }

    /**
     * Visibility depends only on the provider's hasChat, not on anything in the entry beyond it
     * being non-null.
     */
    private fun bindViewChat(view: View ) {
        if (item == null) return
        val button = view.findViewById<TextView>(R.id.order_history_view_chat)
        val delimiter = view.findViewById<View>(R.id.order_history_view_chat_delimiter)

        if (OrderProvider.getInstance().hasChat()) {
            button.setText(R.string.order_history_view_chat)
            button.setOnClickListener { dispatchMenuAction(it) }
        } else {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        }
    }

    private fun bindDeleteOrder(view: View ) {
        if (item == null) return
        val button = view.findViewById<TextView>(R.id.order_history_delete_order)
        val delimiter = view.findViewById<View>(R.id.order_history_delete_order_delimiter)

        // Only normal orders and family-owner orders can be deleted. Both branches set visibility
        // explicitly, so the layout default never decides it.
        if (item != null && (item!!.isNormalOrder || item!!.isFamilyOwnerOrder)) {
            button.setText(R.string.order_history_delete_order)
            button.setOnClickListener { dispatchMenuAction(it) }
            button.visibility = View.VISIBLE
            delimiter.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        }
    }

    /**
     * There is no early null return here. The condition checks the item and its details itself, so
     * a null item simply hides the row.
     */
    private fun bindDriverCall(view: View ) {
        val button = view.findViewById<TextView>(R.id.order_history_driver_call)
        val delimiter = view.findViewById<View>(R.id.order_history_driver_call_delimiter)

        // The row needs both the time window from isWithinAllowedTime and a phone reported by the
        // entry's details.
        if (isWithinAllowedTime() && item != null && item?.historyItemDetails != null&& item!!.historyItemDetails.phoneExists() ) {
            button.visibility = View.VISIBLE
            delimiter.visibility = View.VISIBLE
            button.setText(R.string.order_history_driver_call)
            button.setOnClickListener { dispatchMenuAction(it) }
        } else {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        }
    }

    private fun bindFiscalOperations(view: View? ) {
        if (item == null || view == null) return

        val button = view.findViewById<TextView>(R.id.order_history_fiscal_operations)
        val delimiter = view.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)

        // This row is shown with its delimiter only when the entry reports existing fiscal
        // operations.
        if (item!!.isFiscalOperationsExists) {
            button.setText(R.string.order_history_detail_dialog_fiscal_option)
            button.setOnClickListener { dispatchMenuAction(it) }
            button.visibility = View.VISIBLE
            delimiter.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
            delimiter.visibility = View.GONE
        }
    }

    /**
     * An orderLimit of 0 turns the call off entirely, and an entry without a finish time is always
     * allowed. Otherwise the window ends orderLimit hours after the finish time. For example, a
     * finish at 10:00 with a limit of 2 allows calls until 12:00, and both sides pass through
     * TimeProvider corrections before the strict after comparison.
     */
    private fun isWithinAllowedTime(): Boolean {
        val orderLimit = OrderProvider.getInstance().orderLimit
        if (orderLimit == 0) return false

        val finishTime = if (item != null) item!!.getFinishTimeIso() else null
        if (finishTime == null) return true

        val calendar = DateUtils2.getCalendarFromIso8601Str(finishTime)
        calendar.add(Calendar.HOUR_OF_DAY, orderLimit)
        return TimeProvider.getInstance().correctOrderTime(calendar.time)
            .after(TimeProvider.getInstance().correctCurrentTime(Date()))
    }

    /**
     * The dialog is dismissed before the listener runs, so the listener cannot rely on this dialog
     * still being shown. Chat is checked again at tap time because hasChat may have changed since
     * binding.
     */
    private fun dispatchMenuAction(view: View) {
        dismiss()
        listener?.run {
            when (view.id) {
                R.id.order_history_repeat_reverse -> this.onRepeatReverse(item)
                R.id.order_history_insert_departure -> this.onInsertDeparture(item)
                R.id.order_history_insert_arrival -> this.onInsertArrival(item)
                R.id.order_history_delete_order -> this.onDeleteOrder(item)
                R.id.order_history_driver_call -> this.onDriverCall(item)
                R.id.order_history_fiscal_operations -> this.onFiscalOperations(item)
                R.id.order_history_view_chat -> if (OrderProvider.getInstance().hasChat()) this.onViewChat(item)
            }
        }
    }

    /**
     * The click listener stays attached, but the disabled, non-clickable view does not fire it.
     * The reduced alpha shows the row as unavailable.
     */
    private fun disableView(view: TextView?) {
        if (view != null) {
            view.isEnabled = false
            view.isClickable = false
            view.isFocusable = false
            view.alpha = 0.45f
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Runs on every resume, so the width follows the current screen width, for example 1080px
     * gives 810px. The transparent background is applied again here as well.
     */
    override fun onResume() {
        super.onResume()
        dialog?.let {
            val window = it.window ?: return

            val layoutParams = window.attributes
            layoutParams.width = (ScreenUtils.getScreenWidth() * 0.75 ).toInt()  // 75% ширины экрана

            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes  =layoutParams
            it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        }
    }

     /**
      * The animation is set each time the dialog starts. When there is no window, nothing happens.
      */
     override fun onStart() {
        super.onStart()
        dialog?.let {
            val window = it.window ?: return
            window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
        }
    }

    fun clearCache() {
        cache.clear()
    }

    companion object
}
