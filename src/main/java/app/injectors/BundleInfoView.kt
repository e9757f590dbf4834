/*
 * Shows one order bundle in an inflated layout: its id, start date and time, work type name, first
 * address, duration and a tappable requirements row. Callers set currentBundle, workType,
 * workTypes, orderBundles and, when needed, a JaldaToOrder through setJaldaToOrder, then call
 * updateViews, which fills each part in a fixed order. The last step measures the view and stores
 * the heights that getAttrViewHeight and getViewInitialHeight return later. The time and locale
 * providers are injected while the view is constructed, and taps on the requirements row reach the
 * Listener through the companion handler.
 */
package app.injectors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import app.format.DateUtils2
import app.format.LocaleUtils
import app.format.NumberUtils
import app.language2.LanguageManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ordertime.TimeProvider
import base.BaseView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class BundleInfoView(context: Context) : BaseView(context) {

    /**
     * Receives taps on the work_type_attrs_clickable area; a null listener means the taps are
     * ignored.
     */
    interface Listener {
        fun onAttrsClick()
    }

    private var listener: BundleInfoView.Listener? = null
    lateinit var headerIdTextView: TextView
    lateinit var headerTextView: TextView
    lateinit var workNameTextView: TextView
    lateinit var workDurationTextView: TextView
    lateinit var workAddressTextView: TextView
    lateinit var workAttrTextView: TextView
    lateinit var attrGroup: Group
    /**
     * Set by updateAttrsVisibility. It is 0 when the bundle has requirements; otherwise it is the
     * larger of the attr text's measured height and icon_size, e.g. 40 and 48 px give 48.
     */
    private var attrViewHeight = 0
    /**
     * Holds what ViewAnimUtils.measureHeight(this) returned in the last updateAttrsVisibility, and
     * stays 0 until updateViews runs with a bundle.
     */
    private var viewWidth = 0
    /**
     * Both providers are lateinit and are meant to be set by injectDependencies; reading one that
     * was never set throws.
     */
    lateinit var timeProvider: TimeProvider
    lateinit var localeProvider: LanguageManager
    /**
     * While this is null, updateViews does nothing and the height getters fall back to their
     * null-bundle results.
     */
    var currentBundle: OrderBundle? = null
    var workType: WorkType? = null
    /**
     * Must be non-null before updateViews runs with a bundle, because isAwaitingRequirements
     * dereferences it with !!.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null
    var workTypes: List<WorkType>? = null
    /**
     * Per-order override of the bundle's start time and duration; changing it has no visible
     * effect until updateViews runs again.
     */
    private var jaldaToOrder: JaldaToOrder? = null

    /**
     * Runs during construction, so the layout, bound views and injected providers exist before any
     * setter is called.
     */
    init{
        init()
    }

    /**
     * Makes the duration row the last one by pinning work_duration's bottom to root_view's bottom
     * with medium_margin; showAttrs removes that link again.
     */
    private fun resetDurationConstraints() {
        attrGroup.visibility = View.INVISIBLE
        val constraintSet = ConstraintSet()
        val rootView =
            findViewById<ConstraintLayout>(R.id.root_view)
        // Cloning the current constraints first means applyTo changes only the connected edge and
        // leaves the rest of the layout as it is.
        constraintSet.clone(rootView)
        constraintSet.connect(
            R.id.work_duration,
            ConstraintSet.BOTTOM,
            R.id.root_view,
            ConstraintSet.BOTTOM,
            resources.getDimension(R.dimen.medium_margin).toInt()
        )
        constraintSet.applyTo(rootView)
    }

    /**
     * The order matters: bindViews needs the inflated layout, and initAttrsView uses
     * workAttrTextView, which bindViews sets.
     */
    private fun init() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_info_view, this, true)
        bindViews()
        injectDependencies()
        initAttrsView()
    }

    private fun initAttrsView() {
        workAttrTextView.setText(R.string.special_transport_request_attrs_hint)
        val arrow = findViewById<ImageView>(R.id.work_type_attr_icon)
        arrow.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v))
        // In right-to-left locales the arrow icon is rotated 180 degrees.
        if (LocaleUtils.isRtl()) {
            arrow.rotation = 180f
        }
        findViewById<View>(R.id.work_type_attrs_clickable).setOnClickListener { v: View? ->
            handleAttrsClick(this, v)
        }
    }

    /**
     * Chooses the requirements layout, then measures the whole view so the stored height matches
     * the layout that was just applied.
     */
    private fun updateAttrsVisibility() {
        currentBundle?.let {
            // Null and empty requirements are both treated as "no requirements", which hides the
            // row.
            val isAttrsVisible = !it.requirements.isNullOrEmpty()
            attrGroup.visibility = if (isAttrsVisible) View.VISIBLE else View.INVISIBLE
            if (isAttrsVisible) {
                attrViewHeight = 0
                showAttrs()
                viewWidth = ViewAnimUtils.measureHeight(this)
            } else {
                attrViewHeight = max(
                    ViewAnimUtils.measureHeight(workAttrTextView),
                    resources.getDimension(R.dimen.icon_size).toInt()
                )
                resetDurationConstraints()
                viewWidth = ViewAnimUtils.measureHeight(this)
            }
        }
    }

    private fun bindViews() {
        headerIdTextView = findViewById(R.id.id_header)
        headerTextView = findViewById(R.id.date_time_header)
        workNameTextView = findViewById(R.id.work_name)
        workDurationTextView = findViewById(R.id.work_duration)
        workAttrTextView = findViewById(R.id.work_type_attr)
        attrGroup = findViewById(R.id.attrs_group)
        workAddressTextView = findViewById(R.id.work_address)
    }

    private fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectBundleInfoView(this)
    }

    /**
     * Проверка того, что время начала бандла уже наступило
     */
    private fun isDeparted(): Boolean {
        // Parses startTime as ISO 8601 and converts it with timeProvider for the bundle's
        // departureTimezone. Returns true only if now is strictly later; with no bundle it returns
        // false.
        return currentBundle?.let {
            val currentCalendar = Calendar.getInstance()
            val calendarFromIso8601String =
                DateUtils2.getCalendarFromIso8601String(it.startTime)
            currentCalendar.compareTo(
                timeProvider.toCalendar(
                    calendarFromIso8601String.time,
                    it.departureTimezone
                )
            ) > 0
        } ?: false
    }

    /**
     * Returns true only when both a bundle and a JaldaToOrder are set, both times are non-empty,
     * and either the times differ (case-insensitively) or the durations differ. Bundle duration is
     * compared in hours times 60 against the order's value, e.g. 2 against 120 counts as equal and
     * 2 against 90 does not.
     */
    private fun hasCustomTime(): Boolean {
        return jaldaToOrder?.let { so ->
            currentBundle?.let { b ->
                !b.startTime.isNullOrEmpty()
                        && !so.sourceTime.isNullOrEmpty()
                        && (!b.startTime.equals(so.sourceTime, ignoreCase = true)
                        || b.duration * 60 != so.duration)
            }
        } ?: false
    }

    /**
     * True when the bundle maps to an empty order list and has already departed. A bundle missing
     * from the map gives null, so the result is false.
     */
    private fun isAwaitingRequirements(): Boolean {
        return currentBundle?.let { b ->
            val orders = orderBundles!!.get(b)
            orders?.isEmpty() == true && isDeparted()
        } ?: false
    }

    /**
     * With no workType or no bundle the duration counts as not fixed; the state is compared by
     * reference with NEW.
     */
    private fun isDurationFixed(): Boolean {
        val workType = workType ?: return false
        val currentBundle = currentBundle ?: return false
        return (!workType.isCanChangeDuration
                && currentBundle.state === OrderBundle.State.NEW)
    }

    /**
     * Uses only the first address. If the list is null or empty, or its first element is null, the
     * previous text stays in place.
     */
    private fun updateAddress() {
        currentBundle?.let {
            val addresses = it.addresses
            if (!addresses.isNullOrEmpty()) {
                val addressAfterCreating = addresses[0]
                if (addressAfterCreating != null) {
                    workAddressTextView.text = String.format(
                        "%1\$s, %2\$s",
                        addressAfterCreating.getAddressTitle(
                            AddressAfterCreating.AddressTitleType.DEPARTURE,
                            ", "
                        ),
                        addressAfterCreating.addressSubtitle
                    )
                }
            }
        }
    }

    private fun updateHeaderId() {
        val header = resources.getString(R.string.special_transport_state_view_header_id)

        currentBundle?.let { b ->
            headerIdTextView.text = if (LocaleUtils.isNumericLocale()) {
                String.format(header, b.id.toString())
            } else {
                String.format(header, NumberUtils.convertDigits(b.id.toString()))
            }
        }
    }

    private fun updateDuration() {
        if(isDurationFixed()) {
            workDurationTextView.visibility = View.GONE
        } else {
            workDurationTextView.visibility = View.VISIBLE

            // When hasCustomTime is true, the order's sourceTime replaces the bundle's startTime,
            // and updateHeader makes the same choice.
            val time = if (hasCustomTime()) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }

            val startTimeInCurrentTimeZone =
                DateUtils2.getCalendarFromIso8601String(time).let { calendar ->
                    timeProvider.toCalendar(
                        calendar.time,
                        if (currentBundle != null) currentBundle!!.departureTimezone else TaxophoneTimeZone.CURRENT
                    )
                }

            val endTimeInCurrentTimeZone = Calendar.getInstance().apply {
                timeInMillis = startTimeInCurrentTimeZone.timeInMillis
                // The order's duration is added in minutes when it has an individual duration;
                // otherwise the bundle's duration is added in hours. For example, a bundle
                // duration of 2 gives 120 minutes, and an individual 90 gives 90 minutes.
                add(
                    if(jaldaToOrder?.hasIndividualDuration() == true) {
                            Calendar.MINUTE
                        } else {
                            Calendar.HOUR
                        },
                    if(jaldaToOrder?.hasIndividualDuration() == true){
                        jaldaToOrder!!.duration
                    } else {
                        currentBundle!!.duration
                    }
                )
            }

            val diffInMinutes =
                (endTimeInCurrentTimeZone.timeInMillis - startTimeInCurrentTimeZone.timeInMillis) / 1000 / 60
            // Clamps negative values: a difference of -90 minutes gives -1 hours and -30 minutes,
            // both clamped to 0, so no branch below matches.
            val hours = max(diffInMinutes / 60, 0)
            val minutes = max(diffInMinutes % 60, 0)

            val durationTemplateHoursMinutes =
                resources.getString(R.string.special_transport_state_duration)
            val durationTemplate = resources.getString(R.string.special_transport_state_duration_long)
            val durationTemplateMinutes =
                resources.getString(R.string.special_transport_state_duration_short)

            // For 90 minutes, hours is 1 and minutes is 30, so the long template is used. For 120
            // minutes, only hours is passed to special_transport_state_duration. If both are zero,
            // the previous text stays in place.
            when {
                hours > 0 && minutes > 0 -> {
                    workDurationTextView.text = String.format(durationTemplate, hours, minutes)
                }
                hours > 0 && minutes == 0L -> {
                    workDurationTextView.text = String.format(durationTemplateHoursMinutes, hours)
                }
                hours == 0L && minutes > 0 -> {
                    workDurationTextView.text = String.format(durationTemplateMinutes, minutes)
                }
                else -> {
                }
            }
        }
    }

    private fun updateHeader() {
        if (isAwaitingRequirements()) {
            // Скрываем заголовок, если бандл уже начался, а заказов в нём нет
            headerTextView.text = null
            headerTextView.visibility = View.INVISIBLE
        } else {
            val time = if (hasCustomTime()) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }

            val startTimeInCurrentTimeZone =
                DateUtils2.getCalendarFromIso8601String(time).let { calendar ->
                    timeProvider.toCalendar(
                        calendar.time,
                        if (currentBundle != null) currentBundle!!.departureTimezone else TaxophoneTimeZone.CURRENT
                    )
                }

            // Both formatters are rebuilt on each call with the locale from localeProvider and are
            // given the converted start as a Date.
            val sdfDate: DateFormat = SimpleDateFormat(
                "dd.MM.yyyy",
                localeProvider.getCurrentLocale()
            )
            val sdfTime: DateFormat = SimpleDateFormat(
                "HH:mm",
                localeProvider.getCurrentLocale()
            )

            val header = resources.getString(R.string.special_transport_state_view_header)
            headerTextView.text = String.format(
                header,
                sdfDate.format(startTimeInCurrentTimeZone.time),
                sdfTime.format(startTimeInCurrentTimeZone.time)
            )
            headerTextView.visibility = View.VISIBLE
        }
    }

    /**
     * A null bundle or an empty workTypes list returns early, and so does a missing match; in
     * every case the previous name stays in place.
     */
    private fun updateWorkName() {
        if (currentBundle == null || workTypes.isNullOrEmpty()) {
            return
        }

        var currentWorkType: WorkType? = null
        // A linear search that takes the first work type whose id equals the bundle's typeId.
        for (workType in workTypes!!) {
            val id = workType.id
            if (id == currentBundle!!.typeId) {
                currentWorkType = workType
                break
            }
        }

        if (currentWorkType != null) {
            workNameTextView.text = currentWorkType.name
        }
    }

    /**
     * Gives the attr text a medium_margin bottom margin and clears the bottom constraint on
     * work_duration that resetDurationConstraints sets.
     */
    private fun showAttrs() {
        attrGroup.visibility = View.VISIBLE
        val params = workAttrTextView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = resources.getDimension(R.dimen.medium_margin).toInt()
        workAttrTextView.layoutParams = params
        workAttrTextView.requestLayout()
        val constraintSet = ConstraintSet()
        val rootView =
            findViewById<ConstraintLayout>(R.id.root_view)
        constraintSet.clone(rootView)
        constraintSet.clear(R.id.work_duration, ConstraintSet.BOTTOM)
        constraintSet.applyTo(rootView)
    }

    /**
     * The measured height of the duration text plus small_margin; getViewInitialHeight subtracts
     * it when the duration row is hidden.
     */
    private fun getDurationTextCorrection(): Int {
        return ViewAnimUtils.measureHeight(workDurationTextView) +
                resources.getDimension(R.dimen.small_margin).toInt()

    }

    /**
     * updateAttrsVisibility runs last so that its measurements see the texts and visibility set by
     * the earlier steps.
     */
    public override fun updateViews() {
        currentBundle?.let{
            updateHeaderId()
            updateHeader()
            updateWorkName()
            updateAddress()
            updateDuration()
            updateAttrsVisibility()
        }
    }

    /**
     * Returns 0 with no bundle, and the attrs row's measured height when the bundle has no
     * requirements.
     */
    fun getAttrViewHeight(): Int {
        return if (currentBundle == null) {
            0
        } else if (currentBundle!!.requirements.isNullOrEmpty()) {
            attrViewHeight
        } else {
            // When the bundle has requirements, updateAttrsVisibility has already set this field
            // to 0.
            attrViewHeight
        }
    }

    /**
     * Depends on the value measured in updateViews. If that value is 300 px, the duration text
     * measures 40 and small_margin is 8, a fixed duration gives 252.
     */
    fun getViewInitialHeight(): Int {
        return if (isDurationFixed()) {
            viewWidth - getDurationTextCorrection()
        } else {
            viewWidth
        }
    }

    /**
     * Returns five views in this order; headerIdTextView is not among them.
     */
    fun getInnerViews(): Array<View> {
        return arrayOf(headerTextView, workNameTextView, workAddressTextView, workDurationTextView, workAttrTextView)
    }

    fun setListener(listener: BundleInfoView.Listener?) {
        this.listener = listener
    }

    fun setJaldaToOrder(jaldaToOrder: JaldaToOrder?) {
        this.jaldaToOrder = jaldaToOrder
    }

    companion object {
        /**
         * Forwards the tap only when a listener is set.
         */
        private fun handleAttrsClick(bundleInfoView: BundleInfoView, v: View?) {
            if (bundleInfoView.listener != null) {
                bundleInfoView.listener!!.onAttrsClick()
            }
        }
    }
}
