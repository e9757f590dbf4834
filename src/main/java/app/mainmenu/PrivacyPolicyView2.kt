/*
 * Displays the privacy policy inside a scrollable layout and configures the shared top bar for it.
 * Construction inflates the layout, binds the child views, registers the scroll view with BaseView
 * and sets fixed header and button texts. showText and showTextWithAction switch between two
 * modes. In read-only mode the header and accept button are gone and there is no top margin; in
 * update mode both are visible, the button runs the accept handler, and the content gets a top
 * margin.
 */
package app.mainmenu

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.base.Action
import app.map.model.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseView

class PrivacyPolicyView2(context: Context) : BaseView(context),
    PrivacyPolicyView {
    lateinit var policyHeader: TextView
    lateinit var policyContent: TextView
    lateinit var acceptButton: Button
    lateinit var scrollView: NestedScrollView

    init {
        initView()
    }

    /**
     * With true the top margin becomes large_margin, converted from float pixels to Int by
     * truncation; with false it is 0. requestLayout applies the change.
     */
    private fun applyContentMargin(shouldDisplayUpperButton: Boolean) {
        val params = if (shouldDisplayUpperButton) {
            policyContent.layoutParams as ViewGroup.MarginLayoutParams
        } else {
            policyContent.layoutParams as ViewGroup.MarginLayoutParams
        }

        params.topMargin = if (shouldDisplayUpperButton) {
            context.resources.getDimension(R.dimen.large_margin).toInt()
        } else {
            0
        }
        policyContent.layoutParams = params
        policyContent.requestLayout()
    }

    /**
     * Order matters: children exist only after inflate, and scrollView is lateinit until bindViews
     * runs, so registering it earlier would throw.
     */
    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_privacy_policy_view, this, true)
        bindViews()
        registerScrollableView(scrollView)
        bindTexts()
    }

    private fun bindTexts() {
        policyHeader.text = context.getText(R.string.privacy_policy_changes_header)
        acceptButton.text = context.getText(R.string.privacy_policy_title)
    }

    private fun bindViews() {
        policyHeader = findViewById(R.id.privacy_update_header)
        policyContent = findViewById(R.id.privacy_current_content)
        acceptButton = findViewById(R.id.privacy_accept)
        scrollView = findViewById(R.id.privacy_scroll)
    }

    override fun updateViews() {

    }

    private fun invokeCallback(action: Action?, v: View) {
        action?.call()
    }

    private fun invokeAcceptHandler(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    override fun showText(text: Spanned) {
        policyContent.text = text
        // LinkMovementMethod makes links in the HTML-derived text clickable.
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE
        acceptButton.visibility = View.GONE
        policyHeader.visibility = View.GONE

        // Clears any listener left from update mode, so a hidden button cannot still call an old
        // accept handler.
        acceptButton.setOnClickListener(null)
        applyContentMargin(false)
    }

    override fun showTextWithAction(content: Spanned, acceptHandler: () -> Unit) {
        policyContent.text = content
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE
        acceptButton.visibility = View.VISIBLE
        policyHeader.visibility = View.VISIBLE

        // The handler runs on every click, so repeated taps call it again.
        acceptButton.setOnClickListener { v -> invokeAcceptHandler(acceptHandler, v) }
        applyContentMargin(true)
    }

    override fun showTopBar(
        topBarView: TopBarView,
        backAction: Action?,
        title: String,
        shouldShowBack: Boolean
    ) {
        topBarView.setShouldShowTitle(true)
        // shouldShowBack comes from the presenter's isShown, so back is hidden while policy
        // changes await acceptance.
        topBarView.setBackButtonFlags(shouldShowBack, false)
        topBarView.setTitleSingleLine()
        val themeColor = ThemeColor.WHITE
        topBarView.setBackgroundType(themeColor)
        topBarView.setBackBackgroundType(themeColor)
        // With a null backAction the click does nothing.
        topBarView.setClickListener{ v -> invokeCallback(backAction, v) }
        topBarView.setTitle(title)
        topBarView.updateViews()
    }
}
