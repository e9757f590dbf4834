/*
 * Shows a row that offers to download an agreement. Clicking its icon or title sends a single
 * download request to the listener and shows a progress spinner in place of the icon. Further
 * clicks are ignored until the owner calls updateProgress(false). The constructor inflates the
 * layout and looks up the child views, and updateView fills in the text, icon and click handlers.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils

class AgreementView : BaseView {

    lateinit var downloadOfferTextView: TextView

    lateinit var downloadOfferImageView: ImageView

    lateinit var downloadOfferProgressBar: ProgressBar

    var listener: Listener? = null

    /**
     * Blocks repeated requests; startDownload and updateProgress(true) set it, and only
     * updateProgress(false) clears it.
     */
    var locked = false

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflating and finding the children here makes the lateinit fields ready before any other
        // call.
        initView()
    }

    public override fun updateView() {
        bindOffer()
    }

    private fun initView() {
        // attachToRoot is true, so the inflated children are added directly to this view.
        LayoutInflater.from(context).inflate(R.layout.orders_history_agreement_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    private fun bindOffer() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)

        downloadOfferImageView.setImageDrawable(
            BitmapUtils.getTintedStateDrawable(R.drawable.ic_transporter_partner_info_offer,
                R.color.auth_view_toolbar_action_color, R.color.secondary_text_color))

        // Both the icon and the title start the same download.
        downloadOfferImageView.setOnClickListener { startDownload() }

        downloadOfferTextView.setOnClickListener { startDownload() }

        downloadOfferTextView.visibility = VISIBLE
        downloadOfferImageView.visibility = VISIBLE
    }

    private fun startDownload() {
        if (!locked) {
            // The lock and the spinner are set before the listener is notified, so clicks made
            // while a request is pending do nothing.
            locked = true
            updateProgress(true)
            listener?.onDownloadRequested()
        }
    }

    fun updateProgress(showProgress: Boolean) {
        if (showProgress) {
            locked = true
            // INVISIBLE keeps the icon's space so the row does not shift while the spinner shows.
            downloadOfferImageView.visibility = INVISIBLE
            downloadOfferProgressBar.visibility = VISIBLE
        } else {
            downloadOfferImageView.visibility = VISIBLE
            downloadOfferProgressBar.visibility = GONE
            locked = false
        }
    }

    interface Listener {

        fun onDownloadRequested()

    }

}
