/*
 * Builds a referral-code sharing screen as a view that inflates its layout, looks up its child
 * views and fills in fixed label texts once, during construction. Everything else arrives through
 * the SharingView overrides: the code text and its tap handler, the share button handler, the
 * optional "more" link and four value rows. Each row pairs a value with a label, and the two are
 * shown or hidden together, so a label never appears without its value. The lateinit fields are
 * assigned in init, so they are ready before any caller can reach the setters.
 */
package app.referral

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.Action
import app.funds.model.Callback
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils

class CodeSharingView(context: Context) : BaseView(context), SharingView {

    /**
     * Assigned in bindViews; reading any of these fields before that runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shareButton: Button
    lateinit var titleTextView: TextView
    lateinit var codeTextView: TextView
    lateinit var codeHintTextView: TextView
    lateinit var lineFirstValueTextView: TextView
    lateinit var lineFirstLabelTextView: TextView
    lateinit var lineSecondValueTextView: TextView
    lateinit var lineSecondLabelTextView: TextView
    lateinit var lineThirdValueTextView: TextView
    lateinit var lineThirdLabelTextView: TextView
    lateinit var lineFourValueTextView: TextView
    lateinit var lineFourLabelTextView: TextView
    lateinit var sharingMoreTextView: TextView

    init {
        initViews()
    }

    private fun initViews() {
        // Passing attachToRoot as true adds the inflated views as children of this view, which is
        // what lets findViewById in bindViews find them.
        LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true)
        // bindViews must run before bindTexts, because bindTexts writes through the lateinit
        // fields that bindViews assigns.
        bindViews()
        bindTexts()
    }

    private fun bindTexts() {
        titleTextView.setText(R.string.sharing_screen_title)

        codeHintTextView.setText(R.string.code_sharing_hint)

        lineFirstLabelTextView.setText(R.string.code_sharing_line_1_label)

        lineSecondLabelTextView.setText(R.string.code_sharing_line_2_label)

        lineThirdLabelTextView.setText(R.string.code_sharing_line_3_label)

        lineFourLabelTextView.setText(R.string.code_sharing_line_4_label)

        sharingMoreTextView.setText(R.string.code_sharing_link_text)

        shareButton.setText(R.string.sharing_screen_btn_text)
        // The icon is tinted with the accent button text colour. It goes in the third slot of
        // setCompoundDrawablesWithIntrinsicBounds, so it sits to the right of the button text.
        val brandicon = BitmapUtils.getTintedDrawable(R.drawable.ic_sharing_button_img, R.color.accent_button_text_color)
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, brandicon, null)

    }

    fun onLayoutReady() {

    }

    override fun setIcon(closeImage: ImageView, action: Action?) {
        // The action is optional, so with a null action a tap on the close image does nothing.
        closeImage.setImageResource(R.drawable.ic_sharing_close)
        closeImage.setOnClickListener { action?.call() }
    }

    private fun bindViews() {
        shareButton = findViewById<Button>(R.id.code_sharing_share)

        titleTextView = findViewById<TextView>(R.id.code_sharing_title)

        codeTextView = findViewById<TextView>(R.id.code_sharing_code)

        codeHintTextView = findViewById<TextView>(R.id.code_sharing_hint)

        lineFirstValueTextView = findViewById<TextView>(R.id.line_1_value)

        lineFirstLabelTextView = findViewById<TextView>(R.id.line_1_label)

        lineSecondValueTextView = findViewById<TextView>(R.id.line_2_value)

        lineSecondLabelTextView = findViewById<TextView>(R.id.line_2_label)

        lineThirdValueTextView = findViewById<TextView>(R.id.line_3_value)

        lineThirdLabelTextView = findViewById<TextView>(R.id.line_3_label)

        lineFourValueTextView = findViewById<TextView>(R.id.line_4_value)

        lineFourLabelTextView = findViewById<TextView>(R.id.line_4_label)

        sharingMoreTextView = findViewById<TextView>(R.id.code_sharing_link)
    }

    override fun setShareEnabled(isEnabled: Boolean, onClickListener: Callback) {
        // When sharing is disabled the link is only hidden. A GONE view receives no touches, so
        // any listener attached earlier cannot fire.
        if (isEnabled) {
            // The link is underlined while pressed and fires the listener on release
            sharingMoreTextView.setOnTouchListener { _, event ->
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    // Clearing just the underline bit with an inverted mask leaves every other
                    // paint flag on the text as it was.
                    sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    onClickListener()
                }
                // Returning true consumes the gesture, so the later ACTION_UP reaches this
                // listener. Because of this, a regular click listener on this view would never
                // run.
                true
            }
            sharingMoreTextView.visibility = VISIBLE
        } else {
            sharingMoreTextView.visibility = GONE
        }
    }

    override fun setShareClickHandler(onClickListener: Callback) {
        // setOnClickListener replaces any earlier listener, so only the callback from the latest
        // call fires.
        shareButton.setOnClickListener {
            onClickListener()
        }
    }

    override fun showShareDialog(code: String, onClickListener: Callback) {
        codeTextView.setText(code)
        // The code text itself is tappable. Each call both updates the shown code and replaces its
        // tap handler.
        codeTextView.setOnClickListener {
            onClickListener()
        }
    }

    override fun setFirstLineValue(value: String) {
        // An empty value hides the whole row. For example, setFirstLineValue("") clears the text
        // and hides both value and label, while setFirstLineValue("150") shows both. The other
        // three row setters follow the same rule.
        if (value.isNotEmpty()) {
            lineFirstValueTextView.setText(value)
            lineFirstValueTextView.visibility = VISIBLE
            lineFirstLabelTextView.visibility = VISIBLE
        } else {
            lineFirstValueTextView.text = null
            lineFirstValueTextView.visibility = GONE
            lineFirstLabelTextView.visibility = GONE
        }
    }

    override fun setSecondLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineSecondValueTextView.setText(value)
            lineSecondValueTextView.visibility = VISIBLE
            lineSecondLabelTextView.visibility = VISIBLE
        } else {
            lineSecondValueTextView.text = null
            lineSecondValueTextView.visibility = GONE
            lineSecondLabelTextView.visibility = GONE
        }
    }

    override fun setThirdLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineThirdValueTextView.setText(value)
            lineThirdValueTextView.visibility = VISIBLE
            lineThirdLabelTextView.visibility = VISIBLE
        } else {
            lineThirdValueTextView.text = null
            lineThirdValueTextView.visibility = GONE
            lineThirdLabelTextView.visibility = GONE
        }
    }

    override fun setFourLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFourValueTextView.setText(value)
            lineFourValueTextView.visibility = VISIBLE
            lineFourLabelTextView.visibility = VISIBLE
        } else {
            lineFourValueTextView.text = null
            lineFourValueTextView.visibility = GONE
            lineFourLabelTextView.visibility = GONE
        }
    }
}
