/*
 * Shows a transporter section with a header and optional driver and partner blocks. After the
 * constructor inflates and binds the layout, callers set driverInfo and partnerInfo and call
 * updateView. That sets the header text and then shows or hides each block. setSpaceVisible
 * controls a trailing spacer on its own, separately from updateView.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import ru.zenrenix.taxophone.R
import base.BaseView

class OrdersHistoryTransporterInfoView constructor(context: Context, attrs: AttributeSet?): BaseView(context, attrs) {
    lateinit var header: TextView
    lateinit var driverInfoTitle: TextView
    lateinit var driverTopDivider: View
    lateinit var driverInfoContent: TextView
    lateinit var driverInfoDivider: View
    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    lateinit var spaceView: View

    /**
     * Both texts are read only by updateView, so a later change shows on screen only after it is
     * called again.
     */
    var driverInfo: String? = null
    var partnerInfo: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_orders_history_transporter_info_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        header = findViewById(R.id.transporter_header)
        driverTopDivider = findViewById(R.id.transporter_header_divider)
        driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
        driverInfoContent = findViewById(R.id.transporter_driver_info_content)
        driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)
        partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
        partnerInfoContent = findViewById(R.id.transporter_partner_info_content)
        spaceView = findViewById(R.id.transporter_partner_info_space)
    }

    /**
     * The driver block and its top divider are shown only for a non-empty driverInfo. Null and
     * empty strings both hide it.
     */
    private fun updateDriverInfo() {
        if (driverInfo.isNullOrEmpty().not()) {
            driverTopDivider.visibility = View.VISIBLE
            driverInfoTitle.visibility = View.VISIBLE
            driverInfoContent.visibility = View.VISIBLE
            driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
            driverInfoContent.text = driverInfo
        } else {
            driverTopDivider.visibility = View.GONE
            driverInfoTitle.visibility = View.GONE
            driverInfoContent.visibility = View.GONE
        }
    }

    /**
     * driverInfoDivider belongs to the partner block. It appears only when partnerInfo is
     * non-empty, so a driver block shown alone has no divider under it.
     */
    private fun updatePartnerInfo() {
        if (partnerInfo.isNullOrEmpty().not()) {
            partnerInfoTitle.visibility = View.VISIBLE
            partnerInfoContent.visibility = View.VISIBLE
            driverInfoDivider.visibility = View.VISIBLE
            partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
            partnerInfoContent.text = partnerInfo
        } else {
            partnerInfoTitle.visibility = View.GONE
            partnerInfoContent.visibility = View.GONE
            driverInfoDivider.visibility = View.GONE
        }
    }

    public override fun updateView() {
        header.text = context.getText(R.string.transporter_view_header)
        updateDriverInfo()
        updatePartnerInfo()
    }

    /**
     * updateView does not touch the spacer, so it keeps whatever state was last set here. Until
     * then, the inflated layout decides its state.
     */
    fun setSpaceVisible(visible: Boolean) {
        spaceView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
