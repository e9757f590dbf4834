/*
 * A single feedback row. On construction it inflates its layout into itself, looks up the root,
 * icon and title, and wires a click on the root to the listener. Assigning feedbackType redraws
 * the icon and title from a fixed mapping for each ChatLinkType. The listener is read at click
 * time, so it can be set or replaced after the row is built, and while it is null a click does
 * nothing.
 */
package ru.zenrenix.taxophone.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import feedback.ChatLinkType
import android.widget.ImageView
import android.widget.TextView
import ru.zenrenix.taxophone.R
import base.BaseView

class FeedbackItemView(context: Context, attributeSet: AttributeSet?): BaseView(context, attributeSet) {
    var listener: FeedbackClickListener? = null
    /**
     * Starts as NONE, so a row bound before a type is set shows no icon and no title. Setting it
     * redraws the row.
     */
    var feedbackType : ChatLinkType = ChatLinkType.NONE
        set(value) {
            // The field is stored before binding, because bindFeedbackType reads feedbackType
            // rather than taking the value as an argument.
            field = value
            // Runs on every assignment, including one that repeats the current value. The property
            // initializer does not go through this setter, so the first bind happens on the first
            // explicit assignment.
            bindFeedbackType()
        }

    /**
     * These three lateinit views are assigned in initView, which the init block calls. They exist
     * before any outside code can assign feedbackType.
     */
    private lateinit var feedback_root: android.view.View
    private lateinit var feedback_item_icon: ImageView
    private lateinit var feedback_item_title: TextView

    init {
        initView()
    }

    private fun initView() {
        // attachToRoot is true, so the inflated views become children of this view, and the
        // findViewById calls that follow search inside it.
        LayoutInflater.from(context).inflate(R.layout.feedback_item_view, this, true)
        feedback_root = findViewById(R.id.feedback_root)
        feedback_item_icon = findViewById(R.id.feedback_item_icon)
        feedback_item_title = findViewById(R.id.feedback_item_title)
        // The click is wired once, here; later changes to listener need no rewiring.
        setupClickListener()
    }

    private fun setupClickListener() {
        feedback_root.setOnClickListener {
            listener?.onFeedbackClick()
        }
    }

    /**
     * Shows the icon and title of feedbackType.
     */
    private fun bindFeedbackType() {
        // Each branch sets a drawable and a string resource for its type. A row moved from one
        // type to another is fully overwritten, not merged.
        when(feedbackType) {
            ChatLinkType.PHONE -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_phone)
                feedback_item_title.text = context.getText(R.string.feedback_view_call)
            }
            ChatLinkType.MAIL -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_mail)
                feedback_item_title.text = context.getText(R.string.feedback_view_mail)
            }
            ChatLinkType.WHATSAPP -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_whatsapp)
                feedback_item_title.text = context.getText(R.string.feedback_view_whatsapp)
            }
            ChatLinkType.VIBER -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_viber)
                feedback_item_title.text = context.getText(R.string.feedback_view_viber)
            }
            ChatLinkType.VK -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_vk)
                feedback_item_title.text = context.getText(R.string.feedback_view_vk)
            }
            ChatLinkType.TELEGRAM -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_telegram)
                feedback_item_title.text = context.getText(R.string.feedback_view_telegram)
            }
            ChatLinkType.OK -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_ok)
                feedback_item_title.text = context.getText(R.string.feedback_view_ok)
            }
            ChatLinkType.INSTAGRAM -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_instagram)
                feedback_item_title.text = context.getText(R.string.feedback_view_instagram)
            }
            ChatLinkType.FACEBOOK -> {
                feedback_item_icon.setImageResource(R.drawable.ic_feedback_facebook)
                feedback_item_title.text = context.getText(R.string.feedback_view_facebook)
            }
            ChatLinkType.NONE -> {
                // NONE clears both the image and the text, so a reused row drops the icon and
                // title of its previous type.
                feedback_item_icon.setImageDrawable(null)
                feedback_item_title.text = null
            }
        }
    }

    /**
     * The callback carries no data, so the host has to remember which row it attached each
     * listener to, or use one listener per row.
     */
    interface FeedbackClickListener {
        fun onFeedbackClick()
    }
}
