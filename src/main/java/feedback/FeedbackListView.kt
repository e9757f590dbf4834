/*
 * Shows a feedback screen that lists contact channels, hiding each channel whose link is missing
 * and sending taps to a handler supplied by the caller. The constructor inflates the layout and
 * looks up every item view, so all lateinit fields are set before any other method can run.
 * showChatLinks then sets the visibility, the type and a listener on each item, and each listener
 * only forwards its own fixed ChatLinkType to that handler. showMessage keeps the latest snackbar
 * in one field so a new message replaces the one on screen, and setupTopBar sets the title, back
 * action and colours of the top bar passed in.
 */
package feedback

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import app.base.Action
import app.map.model.ThemeColor
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import ru.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView
import ru.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView.FeedbackClickListener
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseView

/**
 * showChatLinks, showMessage and setupTopBar are the ChatLinksView overrides; the other methods
 * are private wiring for them.
 */
class FeedbackListView(context: Context) : BaseView(context), ChatLinksView {

    /**
     * All of these are assigned in bindViews during construction; reading one earlier would throw
     * UninitializedPropertyAccessException. The scroll view is looked up by the id
     * payment_options_list_scroller as it stands in the layout.
     */
    lateinit var nestedScrollView: NestedScrollView
    lateinit var instaFeedbackItemView: FeedbackItemView
    lateinit var mailFeedbackItemView: FeedbackItemView
    lateinit var whatsappFeedbackItemView: FeedbackItemView
    lateinit var vkFeedbackItemView: FeedbackItemView
    lateinit var facebookFeedbackItemView: FeedbackItemView
    lateinit var telegramFeedbackItemView: FeedbackItemView
    lateinit var callFeedbackItemView: FeedbackItemView
    lateinit var okFeedbackItemView: FeedbackItemView
    lateinit var viberFeedbackItemView: FeedbackItemView
    /**
     * Also used as the anchor view for every snackbar made in showMessage.
     */
    lateinit var feedbackContainerLayout: LinearLayout

    /**
     * Null until the first showMessage call; after that it keeps the most recent snackbar, even
     * once that snackbar has been dismissed.
     */
    private var snackbar: Snackbar? = null

    /**
     * Runs during construction, after BaseView's constructor, so the view tree exists as soon as
     * the object does.
     */
    init {
        initView()
    }

    private fun initView() {
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls in bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        feedbackContainerLayout = findViewById(R.id.feedback_view_container)
        callFeedbackItemView = findViewById(R.id.feedback_view_call_item)
        mailFeedbackItemView = findViewById(R.id.feedback_view_mail_item)
        whatsappFeedbackItemView = findViewById(R.id.feedback_view_whatsapp_item)
        viberFeedbackItemView = findViewById(R.id.feedback_view_viber_item)
        vkFeedbackItemView = findViewById(R.id.feedback_view_vk_item)
        telegramFeedbackItemView = findViewById(R.id.feedback_view_telegram_item)
        okFeedbackItemView = findViewById(R.id.feedback_view_ok_item)
        instaFeedbackItemView = findViewById(R.id.feedback_view_instagram_item)
        facebookFeedbackItemView = findViewById(R.id.feedback_view_facebook_item)

        nestedScrollView = findViewById(R.id.payment_options_list_scroller)

        // SDK_INT is compared strictly against R (API 30). For example, API 31 gives
        // OVER_SCROLL_ALWAYS, while API 30 or lower gives OVER_SCROLL_NEVER.
        feedbackContainerLayout.overScrollMode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            OVER_SCROLL_ALWAYS
        } else {
            OVER_SCROLL_NEVER
        }
    }

    fun onBindComplete() {}

    /**
     * Each item is shown only when its link field is neither null nor empty, and a null links
     * object hides all nine. For example, phone = "" with mail set hides the call item and shows
     * the mail item. Every item is rebound on each call, so a second call fully replaces the
     * earlier visibility and listeners.
     */
    override fun showChatLinks(clickHandler: (ChatLinkType) -> Unit, links: ChatsLinks?) {
        // phone
        val shouldShowPhone = !links?.phone.isNullOrEmpty()
        bindPhoneItem(clickHandler, shouldShowPhone)


        // mail
        val shouldMailPhone = !links?.mail.isNullOrEmpty()
        bindMailItem(clickHandler, shouldMailPhone)


        // whatsapp
        val shouldWhatsAppPhone = !links?.whatsAppChat.isNullOrEmpty()
        bindWhatsappItem(clickHandler, shouldWhatsAppPhone)


        // viber
        val shouldShowViber = !links?.viberChat.isNullOrEmpty()
        bindViberItem(clickHandler, shouldShowViber)


        // vk
        val shouldShowVk = !links?.vkChat.isNullOrEmpty()
        bindVkItem(clickHandler, shouldShowVk)


        // telegram
        val shouldShowTelegram = !links?.telegramChat.isNullOrEmpty()
        bindTelegramItem(clickHandler, shouldShowTelegram)


        // ok
        val shouldShowOk = !links?.okChat.isNullOrEmpty()
        bindOkItem(clickHandler, shouldShowOk)


        // insta
        val shouldShowInsta = !links?.instagramChat.isNullOrEmpty()
        bindInstaItem(clickHandler, shouldShowInsta)


        // facebook
        val shouldShowFacebook = !links?.facebookChat.isNullOrEmpty()
        bindFacebookItem(clickHandler, shouldShowFacebook)
    }

    /**
     * Each bind method follows the same order: visibility, then type, then a fresh listener
     * wrapping clickHandler. The type and the listener are set even when the item is hidden, so
     * showing it later only needs a new showChatLinks call.
     */
    private fun bindPhoneItem(clickHandler: (ChatLinkType) -> Unit, shouldShowPhone: Boolean) {
        callFeedbackItemView.isVisible = shouldShowPhone
        callFeedbackItemView.feedbackType = ChatLinkType.PHONE
        onBindComplete()
        callFeedbackItemView.listener = PhoneListener(clickHandler)
    }

    private fun bindMailItem(clickHandler: (ChatLinkType) -> Unit, shouldMailPhone: Boolean) {
        mailFeedbackItemView.isVisible = shouldMailPhone
        mailFeedbackItemView.feedbackType = ChatLinkType.MAIL
        onBindComplete()
        mailFeedbackItemView.listener = MailListener(clickHandler)
    }

    private fun bindWhatsappItem(
        clickHandler: (ChatLinkType) -> Unit,
        shouldWhatsAppPhone: Boolean
    ) {
        whatsappFeedbackItemView.isVisible = shouldWhatsAppPhone
        whatsappFeedbackItemView.feedbackType = ChatLinkType.WHATSAPP
        onBindComplete()
        whatsappFeedbackItemView.listener = WhatsappListener(clickHandler)
    }

    private fun bindViberItem(clickHandler: (ChatLinkType) -> Unit, shouldShowViber: Boolean) {
        viberFeedbackItemView.isVisible = shouldShowViber
        viberFeedbackItemView.feedbackType = ChatLinkType.VIBER
        onBindComplete()
        viberFeedbackItemView.listener = ViberListener(clickHandler)
    }

    private fun bindVkItem(clickHandler: (ChatLinkType) -> Unit, shouldShowVk: Boolean) {
        vkFeedbackItemView.isVisible = shouldShowVk
        vkFeedbackItemView.feedbackType = ChatLinkType.VK
        onBindComplete()
        vkFeedbackItemView.listener = VkListener(clickHandler)
    }

    private fun bindTelegramItem(
        clickHandler: (ChatLinkType) -> Unit,
        shouldShowTelegram: Boolean
    ) {
        telegramFeedbackItemView.isVisible = shouldShowTelegram
        telegramFeedbackItemView.feedbackType = ChatLinkType.TELEGRAM
        onBindComplete()
        telegramFeedbackItemView.listener = TelegramListener(clickHandler)
    }

    private fun bindOkItem(clickHandler: (ChatLinkType) -> Unit, shouldShowOk: Boolean) {
        okFeedbackItemView.isVisible = shouldShowOk
        okFeedbackItemView.feedbackType = ChatLinkType.OK
        onBindComplete()
        okFeedbackItemView.listener = OkListener(clickHandler)
    }

    private fun bindInstaItem(clickHandler: (ChatLinkType) -> Unit, shouldShowInsta: Boolean) {
        instaFeedbackItemView.isVisible = shouldShowInsta
        instaFeedbackItemView.feedbackType = ChatLinkType.INSTAGRAM
        onBindComplete()
        instaFeedbackItemView.listener = InstagramListener(clickHandler)
    }

    private fun bindFacebookItem(
        clickHandler: (ChatLinkType) -> Unit,
        shouldShowFacebook: Boolean
    ) {
        facebookFeedbackItemView.isVisible = shouldShowFacebook
        facebookFeedbackItemView.feedbackType = ChatLinkType.FACEBOOK
        onBindComplete()
        facebookFeedbackItemView.listener = FacebookListener(clickHandler)
    }

    /**
     * A snackbar that is still showing is dismissed before the new one is made, so at most one
     * message from this view is visible at a time. Each message lasts LENGTH_SHORT unless its
     * action button is tapped.
     */
    override fun showMessage(text: String) {
        snackbar?.apply {
            if (isShown) {
                dismiss()
            }
        }
        snackbar = Snackbar.make(
            feedbackContainerLayout,
            text,
            Snackbar.LENGTH_SHORT
        )
        // The action's view argument is ignored. The tap closes whichever snackbar the field holds
        // at that moment, which is the one just shown unless another message has replaced it
        // since.
        snackbar?.setAction(R.string.app_error_dialog_btn) { v: View? -> dismissSnackbar() }
        snackbar?.show()
    }

    /**
     * Reads the field when the action is tapped, not when the snackbar was created.
     */
    private fun dismissSnackbar() {
        snackbar!!.dismiss()
    }

    /**
     * A null onBackActionClick leaves the click listener in place, but the click then does
     * nothing. updateViews is called last, after every setter on the top bar has run.
     */
    override fun setupTopBar(topBarView: TopBarView, onBackActionClick: Action?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_feedback))
            setTitleSingleLine()
            setClickListener { view ->
                onBackActionClick?.call()
            }
            setBackButtonFlags(true, false)
            // The same ThemeColor.WHITE value goes to both the bar background and the back-button
            // background.
            ThemeColor.WHITE.let {
                setBackgroundType(it)
                setBackBackgroundType(it)
            }
            updateViews()
        }
    }

    /**
     * The nine listener classes below differ only in the constant they pass. Each holds the
     * handler from the showChatLinks call that created it and calls it with its own ChatLinkType
     * on every tap.
     */
    private class PhoneListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.PHONE)
        }
    }

    private class MailListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.MAIL)
        }
    }

    private class WhatsappListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.WHATSAPP)
        }
    }

    private class ViberListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.VIBER)
        }
    }

    private class VkListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.VK)
        }
    }

    private class TelegramListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.TELEGRAM)
        }
    }

    private class OkListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.OK)
        }
    }

    private class InstagramListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.INSTAGRAM)
        }
    }

    private class FacebookListener(private val clickHandler: (ChatLinkType) -> Unit) : FeedbackClickListener {
        override fun onFeedbackClick() {
            clickHandler.invoke(ChatLinkType.FACEBOOK)
        }
    }
}
