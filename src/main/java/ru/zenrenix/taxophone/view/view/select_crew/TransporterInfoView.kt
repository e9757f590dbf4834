/*
 * Shows the driver, partner and client-agreement sections for the crew assigned to an order, and
 * hides each section whose data is missing. The layout is inflated and its child views are bound
 * once, at construction. After that, a caller sets createdOrder and calls refresh to redraw the
 * view from it. A tap on the agreement text or icon sets the locked flag, shows a spinner and
 * notifies the listener. Further taps are ignored until the caller calls setOfferLoading(false).
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.tracking.CrewTypesCache
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import ru.zenrenix.taxophone.utils.BitmapUtils
import base.BaseView

class TransporterInfoView(
        context: Context,
        attrs: AttributeSet?
) : BaseView(context, attrs) {


    /**
     * Receives agreement-download taps, at most once per lock cycle; see onOfferRequested.
     */
    interface OfferListener {
        fun onOfferClick()
    }


    lateinit var header: TextView
    lateinit var paymentDivider: View

    lateinit var driverInfoTitle: TextView
    lateinit var driverInfoContent: TextView
    lateinit var driverInfoDivider: View

    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    lateinit var partnerInfoDivider: View

    lateinit var offerContainerView: View
    lateinit var offerDivider: View
    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar

    /**
     * True from an agreement tap until setOfferLoading(false) is called; while it is true, further
     * taps are dropped.
     */
    var locked = false

    /**
     * Source data for refresh; changing it does not redraw the view until refresh is called.
     */
    var createdOrder: CreatedOrder? = null
    var listener: OfferListener? = null


    init {
        initViews()
    }

    /**
     * Inflation must come first, because bindViews looks the children up in the inflated layout
     * and applyTitles writes to the views that bindViews binds.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true)

        bindViews()
        applyTitles()
    }

    private fun bindViews() {
        paymentDivider = findViewById(R.id.transporter_header_divider)
        header = findViewById(R.id.transporter_header)

        driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
        driverInfoContent = findViewById(R.id.transporter_driver_info_content)
        driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)

        partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
        partnerInfoContent = findViewById(R.id.transporter_partner_info_content)
        partnerInfoDivider = findViewById(R.id.transporter_partner_info_divider)

        offerContainerView = findViewById(R.id.transporter_partner_info_offer)
        offerDivider = findViewById(R.id.transporter_partner_info_offer_title_divider)
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    private fun applyTitles() {
        header.text = context.getText(R.string.transporter_view_header)
        driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
        partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
    }


    override fun refresh() {
        updateFromOrder()
    }

    /**
     * Swaps the agreement icon for the spinner and back. Hiding the icon with alpha 0 keeps it
     * laid out and still clickable, so only the locked flag blocks taps during loading.
     */
    fun setOfferLoading(loading: Boolean) {
        if (loading) {
            locked = true
            downloadOfferImageView.alpha = 0F
            downloadOfferProgressBar.visibility = View.VISIBLE
        }
        else {
            downloadOfferImageView.alpha = 1F
            downloadOfferProgressBar.visibility = View.GONE
            locked = false
        }
    }

    private fun updateFromOrder() {
        // Copied to a local value so the null checks below can smart-cast what would otherwise be
        // a mutable property.
        val createdOrder = createdOrder
        // An order without an assigned crew hides every section, including the spinner.
        if (createdOrder == null || createdOrder.assignedCrew == null) {
            hideAllSections()
            return
        }

        val crewInfo = createdOrder.assignedCrew
        setDriverInfo(crewInfo)
        setPartnerInfo(crewInfo)
        setDownloadAgreement(crewInfo)
    }

    /**
     * An empty string is treated like null, so a crew whose driverInfo is "" shows no driver
     * section.
     */
    private fun setDriverInfo(crewInfo: CrewInfo?) {

        if (crewInfo == null) {
            hideDriverInfoSection()
            return
        }

        val driverInfo = crewInfo.driverInfo
        if (driverInfo.isNullOrEmpty()) {
            hideDriverInfoSection()
        }
        else {
            driverInfoContent.text = crewInfo.driverInfo
            showDriverInfoSection()
        }
    }

    private fun showDriverInfoSection() {
        driverInfoContent.visibility = View.VISIBLE
        driverInfoTitle.visibility = View.VISIBLE
        driverInfoDivider.visibility = View.VISIBLE
    }

    private fun hideDriverInfoSection() {
        driverInfoContent.visibility = View.GONE
        driverInfoTitle.visibility = View.GONE
        driverInfoDivider.visibility = View.GONE
    }

    /**
     * Follows the same rule as the driver section: a null or empty partnerInfo hides the title,
     * content and divider together.
     */
    private fun setPartnerInfo(crewInfo: CrewInfo?) {
        if (crewInfo == null) {
            hidePartnerInfoSection()
            return
        }

        val partnerInfo = crewInfo.partnerInfo
        if (partnerInfo.isNullOrEmpty()) {
            hidePartnerInfoSection()
        }
        else {
            partnerInfoContent.text = crewInfo.partnerInfo
            showPartnerInfoSection()
        }
    }

    private fun showPartnerInfoSection() {
        partnerInfoContent.visibility = View.VISIBLE
        partnerInfoTitle.visibility = View.VISIBLE
        partnerInfoDivider.visibility = View.VISIBLE
    }

    private fun hidePartnerInfoSection() {
        partnerInfoContent.visibility = View.GONE
        partnerInfoTitle.visibility = View.GONE
        partnerInfoDivider.visibility = View.GONE
    }

    private fun setDownloadAgreement(crewInfo: CrewInfo?) {
        if (crewInfo != null && crewInfo.partnerInfo == null && crewInfo.driverInfo == null) {
            partnerInfoDivider.visibility = View.GONE
        }

        // The agreement row is shown when no crew type is found for crewGroupId, or when the found
        // type has isUseClientAgreement set. For example, a crew whose group is absent from
        // CrewTypesCache still gets the row.
        val crewType = if (crewInfo != null) CrewTypesCache.getInstance().findCrewType(crewInfo.crewGroupId) else null
        val visibility = if (crewType == null || crewType.isUseClientAgreement) {
            downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
            downloadOfferImageView.setImageDrawable(BitmapUtils.getTintedBackground(
                    R.drawable.ic_transporter_partner_info_offer,
                    R.color.auth_view_toolbar_action_color,
                    R.color.secondary_text_color
            ))
            // The click listeners are set again on every refresh that shows the row; both the text
            // and the icon lead to the same guarded handler.
            downloadOfferImageView.setOnClickListener {
                onOfferRequested()
            }
            downloadOfferTextView.setOnClickListener {
                onOfferRequested()
            }
            View.VISIBLE
        }
        else {
            View.GONE
        }
        // The container, text, icon and divider share one visibility value, so the row appears or
        // disappears as a whole.
        offerContainerView.visibility = visibility
        downloadOfferTextView.visibility = visibility
        downloadOfferImageView.visibility = visibility
        offerDivider.visibility = visibility
    }

    // Ignores repeated taps while the offer is being loaded
    private fun onOfferRequested() {
        if (locked) {
            return
        }
        // Locking here, before the listener runs, makes any tap that arrives before the caller
        // calls setOfferLoading(false) return at the check above.
        locked = true
        setOfferLoading(true)
        listener?.onOfferClick()
    }

    /**
     * Unlike the per-section hide methods, this also hides the spinner, but it leaves the locked
     * flag as it is.
     */
    private fun hideAllSections() {
        driverInfoContent.visibility = View.GONE
        driverInfoTitle.visibility = View.GONE
        driverInfoDivider.visibility = View.GONE

        partnerInfoContent.visibility = View.GONE
        partnerInfoTitle.visibility = View.GONE
        partnerInfoDivider.visibility = View.GONE

        offerContainerView.visibility = View.GONE
        offerDivider.visibility = View.GONE
        downloadOfferTextView.visibility = View.GONE
        downloadOfferImageView.visibility = View.GONE

        downloadOfferProgressBar.visibility = View.GONE
    }


}
