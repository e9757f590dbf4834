/*
 * Lets the user edit an order comment. The EditText gets an extra CommentInputFilter appended to
 * its existing filters. A text watcher keeps `comment` equal to the current text, trimmed of
 * leading and trailing characters at or below a space, or null when nothing remains. On attach the
 * stored comment is written back into the field, the cursor goes to its end, the watcher is
 * registered and focus is requested; on detach the watcher is removed. The done button needs the
 * hosting context to be an OrdersHistoryActivity and triggers its back press.
 */
package app.ordershistory

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import app.format.CollectionUtils
import base.BaseView
import views.CommentInputFilter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity

class OrdersHistoryCommentView : BaseView {

    var historyItem: OrdersHistoryItem? = null

    lateinit var orderComment: EditText
    lateinit var orderCommentDone: Button

    /**
     * Trimmed text of the field, updated by the watcher only while attached; it survives a detach
     * and is put back into the field on the next attach.
     */
    var comment: String? = null

    private val watcher = getWatcher()

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)

        findViews()
        setupFilters()
        setupDoneButton()
    }

    fun onReady() {}

    private fun findViews() {
        orderComment = findViewById(R.id.order_comment)
        orderCommentDone = findViewById(R.id.order_comment_done)
    }

    /**
     * Clearing the field also empties it on screen; while attached, the watcher then sees empty
     * text and sets comment to null again.
     */
    fun clearComment() {
        comment = null
        orderComment.setText(null)
    }

    private fun setupFilters() {
        val filters = orderComment.filters
        // Filters already set on the field are kept and copied into an ArrayList, so
        // CommentInputFilter can be appended after them.
        val modifiableFilters = CollectionUtils.listOf(*filters)
        val newFilters: MutableList<InputFilter?> = ArrayList(modifiableFilters)
        newFilters.add(CommentInputFilter())
        val newArray = newFilters.toTypedArray()
        orderComment.filters = newArray
    }

    private fun setupDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)
        orderCommentDone.setOnClickListener {
            // Precondition: the view's context must be an OrdersHistoryActivity, or this cast
            // throws when the button is tapped.
            val activity = context as OrdersHistoryActivity
            activity.onBackPressed()
        }
    }

    private fun getWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = s.toString()

                // Works like String.trim: st moves forward past characters at or below a space
                // until a visible one sets flag, then end moves backward the same way. For "  ab "
                // this gives st=2 and end=3, so comment is "ab". For "   ", st reaches 3, past
                // end=2, and the substring is empty.
                var st = 0
                var end = value.length - 1

                var flag = false

                while (st <= end) {
                    val found = value[if (!flag) st else end] <= ' '

                    if (!flag) {
                        if (!found) {
                            flag = true
                        } else {
                            st++
                        }
                    } else {
                        if (!found) {
                            break
                        } else {
                            end--
                        }
                    }
                }

                comment = value.subSequence(st, end + 1).toString()
                // A blank comment is stored as null, never as an empty string.
                if (comment?.isEmpty() == true) {
                    comment = null
                }
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The text is restored before the watcher is added, so the restore itself does not run the
        // trimming; a null comment clears the field.
        orderComment.setText(comment)
        if (!TextUtils.isEmpty(comment)) {
            // Puts the cursor after the restored text so typing continues at its end.
            orderComment.setSelection(comment!!.length)
        }
        orderComment.addTextChangedListener(watcher)
        orderComment.requestFocus()
    }

    override fun onDetachedFromWindow() {
        orderComment.removeTextChangedListener(watcher)

        super.onDetachedFromWindow()
    }
}
