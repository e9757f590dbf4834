/*
 * Shows the agreement as a zoomable image, with a loading spinner, a share button and snackbar
 * messages, and serves as the screen that the agreement presenter drives. The constructor inflates
 * the layout and binds the four child views, so every screen method can use them immediately. The
 * presenter supplies the share callback and the snackbar actions, and this view only calls them on
 * clicks.
 */
package agreement

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AgreementView2(context: Context) : BaseView(context), AgreementScreen {

    lateinit var rootLayout: ConstraintLayout

    lateinit var imageView: TouchImageView

    lateinit var waitProgressBar: ProgressBar

    lateinit var shareButton: Button

    private var snackbar: Snackbar? = null

    /**
     * Upper zoom limit handed to the image view each time a bitmap is shown.
     */
    private val maxZoom = 5.0f

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot false, inflate returns the layout's own root, which is then added as a
        // child of this view.
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_agreement_view, this, false)
            .also { addView(it) }
        // Must come after addView, since findViewById searches this view's children.
        bindViews()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.agreement_root)
        imageView  = findViewById(R.id.agreement_image)
        waitProgressBar = findViewById(R.id.agreement_progress)
        shareButton = findViewById(R.id.agreement_share)
    }

    override fun setupShareButton(onShare: () -> Unit) {
        shareButton.text = context.getText(R.string.download_agreement_title)
        shareButton.setOnClickListener { onShare() }
    }

    override fun onReset() = Unit

    override fun configureTopBar(
        topBarView: TopBarView,
        baseViewAction: Action?
    ) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // The back button runs the action passed in; with a null action the click does nothing.
        topBarView.setClickListener { baseViewAction?.call() }
        val title = topBarView.context.getString(
            R.string.offer_site_title
        )
        topBarView.setTitle(title)
        topBarView.updateViews()
    }

    override fun setProgressVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        waitProgressBar.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun showErrorSnackbar(
        message: String,
        actionTitle: String?,
        action: (() -> Unit)?
    ) {
        // One Snackbar is reused; a visible one is dismissed and dropped, so that a fresh one is
        // made below.
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
                snackbar = null
            }
        }
        // Null on the first call or after a visible one was dropped; a hidden one is kept and
        // reused with new text.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        }

        with (snackbar!!) {
            setText(message)
            // Without a given title, the action button still appears, labelled with the app's
            // error dialog button text, and only dismisses.
            val title = actionTitle ?: run {
                this@AgreementView2.context.getString(R.string.app_error_dialog_btn)
            }
            // Dismiss runs before the callback, so the message is gone before, for example, the
            // file picker opens.
            setAction(title) {
                snackbar!!.dismiss()
                action?.invoke()
            }
        }.show()
    }

    override fun showBitmap(bitmap: Bitmap) {
        // Zoom is reset before the new bitmap is set, so a previous zoom level does not carry
        // over.
        imageView.resetZoom()
        imageView.setImageBitmap(bitmap)
        imageView.setVisibility(View.VISIBLE)
        imageView.setMaxZoom(maxZoom)
    }
}
