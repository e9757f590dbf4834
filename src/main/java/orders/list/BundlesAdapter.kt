/*
 * Shows order bundles in a RecyclerView, one row per bundle. Each row holder looks up its views
 * once. On bind, it fills in the number and state, the start date and time, the work type name,
 * the departure address and the duration. Each bind step clears or overwrites its views, because
 * holders are reused for other rows.
 */
package orders.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.DateUtils2
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import app.language2.LanguageManager
import ordertime.TimeProvider
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import app.transport.special.JaldaToService

class BundlesAdapter : BaseRecyclerAdapter() {

    companion object

    /**
     * A null list counts as zero rows in getItemCount.
     */
    var items: List<OrderBundle>? = ArrayList()

    override fun getItemCount(): Int = if (items != null) items!!.size else 0

    /**
     * The cast holds because onCreateViewHolder only creates BundleViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BundleViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the layout params of the row root are resolved against it.
        val view: View = inflater.inflate(R.layout.list_item_bundles, parent, false)
        return BundleViewHolder(view)
    }

    /**
     * Declared inner so that bind can read the adapter's items and call its bindItemView.
     */
    inner class BundleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ViewGroup
        private val stateView: TextView
        private val dateTimeHeader: TextView
        private val workName: TextView
        private val workAddressTitle: TextView
        private val workAddressSubTitle: TextView
        private val workDuration: TextView

        init {
            rootView = itemView.findViewById(R.id.root_view)
            stateView = itemView.findViewById(R.id.state)
            dateTimeHeader = itemView.findViewById(R.id.date_time_header)
            workName = itemView.findViewById(R.id.work_name)
            workAddressTitle = itemView.findViewById(R.id.work_address_title)
            workAddressSubTitle = itemView.findViewById(R.id.work_address_sub_title)
            workDuration = itemView.findViewById(R.id.work_duration)
        }

        /**
         * Falls back to the current time when the bundle or the date is missing. Otherwise it
         * passes the date and the bundle's departureTimezone to TimeProvider.toCalendar and
         * returns that calendar's time.
         */
        private fun toDepartureDate(bundle: OrderBundle?, dateUTC: Date?): Date {
            if (bundle == null || dateUTC == null) return Date()

            val timeProvider = TimeProvider.getInstance()
            val departureCalendar =
                timeProvider.toCalendar(dateUTC, bundle.departureTimezone)
            return departureCalendar.time
        }

        /**
         * Returns true only when the bundle's work type is found, that type disallows changing the
         * duration, and the bundle is still NEW. A missing bundle or work type counts as not
         * fixed, so the duration is shown.
         */
        private fun isDurationFixed(bundle: OrderBundle?): Boolean {
            if (bundle != null) {
                val workType: WorkType? =
                    JaldaToService.getInstance().findWorkTypeForBundle(bundle)
                if (workType != null) {
                    val canChangeDuration = workType.isCanChangeDuration
                    val isNew = bundle.state == OrderBundle.State.NEW
                    return !canChangeDuration && isNew
                }
            }
            return false
        }

        /**
         * Only the first address, the departure, is shown. With no address or a null first entry,
         * both views are left empty.
         */
        private fun bindAddresses(bundle: OrderBundle) {
            // Both views are cleared first so a recycled row does not keep an address from a
            // previous bundle.
            workAddressTitle.text = null
            workAddressSubTitle.text = null
            val addresses = bundle.addresses
            if (addresses != null && addresses.isNotEmpty()) {
                val start = addresses[0]
                if (start != null) {
                    with(workAddressTitle) {
                        this.text = start.getAddressTitle(
                            AddressAfterCreating.AddressTitleType.DEPARTURE,
                            ", "
                        )
                    }
                    with(workAddressSubTitle) {
                        this.text = start.addressSubtitle
                    }
                }
            }
        }

        private fun bindNumber(bundle: OrderBundle) {
            val currentLocale = LanguageManager.getInstance().getCurrentLocale()
            // Uses the current app locale; for example, id 42 gives "№42 " followed by the
            // bundle's state description.
            val headerText =
                String.format(currentLocale, "№%d %s", bundle.getId(), bundle.getStateDesc())
            stateView.setText(headerText)
        }

        private fun bindDuration(bundle: OrderBundle) {
            // Visibility is set in both branches because a reused holder may still carry the GONE
            // or VISIBLE state of a previous row.
            if (isDurationFixed(bundle)) {
                workDuration.setVisibility(View.GONE)
            } else {
                val stateText: String = TaxophoneApplication.getContext()
                    .getResources()
                    .getString(R.string.special_transport_state_duration)
                // The bundle's duration fills the placeholder in the duration string resource.
                workDuration.setText(String.format(stateText, bundle.getDuration()))
                workDuration.setVisibility(View.VISIBLE)
            }
        }

        private fun bindStartTime(bundle: OrderBundle) {
            val context: Context = TaxophoneApplication.getContext()
            // A null or empty startTime hides the header and clears its text. Otherwise the ISO
            // 8601 string is parsed, converted through toDepartureDate, and written into the
            // header resource as a day.month.year date and a 24-hour time.
            if (!TextUtils.isEmpty(bundle.startTime)) {
                val startTimeCal: Calendar =
                    DateUtils2.getCalendarFromIso8601Str(bundle.startTime)
                val currentLocale = LanguageManager.getInstance().getCurrentLocale()
                val sdfDate = SimpleDateFormat("dd.MM.yyyy", currentLocale)
                val sdfTime = SimpleDateFormat("HH:mm", currentLocale)
                val stateText: String = context
                    .resources
                    .getString(R.string.special_transport_state_view_header)
                // The parsed calendar's Date is passed through toDepartureDate before formatting,
                // so both the date and the time come from the converted value.
                val departureDate: Date = toDepartureDate(bundle, startTimeCal.time)
                val headerText = String.format(
                    stateText,
                    sdfDate.format(departureDate),
                    sdfTime.format(departureDate)
                )
                dateTimeHeader.setText(headerText)
                dateTimeHeader.setVisibility(View.VISIBLE)
            } else {
                dateTimeHeader.setText(null)
                dateTimeHeader.setVisibility(View.GONE)
            }
        }

        /**
         * Looks up the name by type id among the filtered work types, and the first match wins.
         * Without a match the view is left empty.
         */
        private fun bindWorkName(bundle: OrderBundle) {
            // Cleared first so that a bundle without a matching work type does not keep the name
            // from a previous row.
            workName.setText(null)
            val workTypes: List<WorkType>? =
                JaldaToService.getInstance().getFilteredWorkTypes()
            // A null list of work types leaves the name empty.
            if (workTypes != null) {
                for (workType in workTypes) {
                    if (workType.getId() == bundle.getTypeId()) {
                        workName.setText(workType.getName())
                        break
                    }
                }
            }
        }

        /**
         * Fills every part of the row for the bundle at position, then passes the root view and
         * position to the base adapter's bindItemView.
         */
        fun bind(position: Int) {
            val bundle = items!![position]
            bindNumber(bundle)
            bindStartTime(bundle)
            bindWorkName(bundle)
            bindAddresses(bundle)
            bindDuration(bundle)
            bindItemView(rootView, position)
        }
    }
}
