/*
 * Shows a feedback screen's contact links and handles taps on them. On loadLinks it fetches the
 * chat links once from bradaDexProvider, fills in the phone and mail for the selection returned by
 * garlaVexProvider.getSelectedVtm(), and gives them to the view along with one callback that
 * dispatches by ChatLinkType. The WhatsApp, VK, Telegram, OK, Instagram and Facebook handlers
 * first try their own app by package, then retry with any app that accepts the link. Viber picks a
 * web or phone form based on the link's content. A view must be attached through attachView or
 * setView before loadLinks or any tap, because the view field is lateinit.
 */
package feedback

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import analytics.AnalyticsManager
import app.format.MailUtils
import app.format.PhoneUtils
import javax.inject.Inject
import bradadex.cache.BradaDexProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import tellato.VtmSelector

class ChatLinksPresenter constructor(private val context: Context) : ChatLinksContract {
    @Inject
    lateinit var garlaVexProvider: VtmSelector

    @Inject
    lateinit var bradaDexProvider: BradaDexProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    /**
     * Null until the first loadLinks. After that it is kept for the presenter's lifetime, so phone
     * and mail are filled in only on that first load.
     */
    private var chatsLinks: ChatsLinks? = null
    private lateinit var view: ChatLinksView
    /**
     * Lazily skips any prefix and captures the first run of plus signs and digits; for example,
     * "viber: +79990001122" gives group 1 "+79990001122".
     */
    private val phoneRegex: Regex by lazy {
        "^(?:.*?)?([+\\d]+).*?".toRegex()
    }

    init {
        // Runs in init so the @Inject fields are set before any other method can read them.
        injectDependencies()
    }

    override fun attachView(view: Any) {
        // Throws ClassCastException if the argument is not a ChatLinksView.
        setView(view as ChatLinksView)
    }

    /**
     * Nothing is released here; the view reference stays set.
     */
    override fun detach() = Unit
    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    fun setView(view: ChatLinksView) {
        this.view = view
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectChatLinksPresenter(this)
    }

    override fun loadLinks() {
        // Only the first call reaches the provider; later calls reuse the cached object and just
        // rebuild the callback.
        if (chatsLinks == null) {
            chatsLinks = bradaDexProvider.getChatsLinks()
            // Overwrites whatever phone and mail the provider returned with values looked up for
            // the current selection.
            chatsLinks?.phone = getPhoneNumber()
            chatsLinks?.mail = getMailAddress()
        }

        // Maps each tapped link type to its handler; every handler reads the cached chatsLinks or
        // the providers, not the view.
        val linkClickCallback : (ChatLinkType) -> Unit =
            {
                when(it){
                    ChatLinkType.PHONE -> copyPhoneToClipboard()
                    ChatLinkType.MAIL -> composeMail()
                    ChatLinkType.WHATSAPP -> openWhatsAppChat()
                    ChatLinkType.VIBER -> openViberChat()
                    ChatLinkType.VK -> openVkChat()
                    ChatLinkType.TELEGRAM -> openTelegramChat()
                    ChatLinkType.OK -> openOkChat()
                    ChatLinkType.INSTAGRAM -> openInstagramChat()
                    ChatLinkType.FACEBOOK -> openFacebookChat()
                    // NONE is deliberately ignored.
                    ChatLinkType.NONE -> Unit
                }
            }
        view.showChatLinks(linkClickCallback, chatsLinks)
    }

    /**
     * Null when nothing is selected, so no email is looked up.
     */
    private fun getMailAddress() = garlaVexProvider.getSelectedVtm()?.let {
        bradaDexProvider.getCompanyEmail(it)
    }

    /**
     * Returns the trimmed group 1 of phoneRegex. Returns null when there is no match or the
     * captured run is empty.
     */
    private fun extractPhone(viberNumber: String): String? {
        val match = phoneRegex.find(viberNumber)

        return if (match?.groups?.isNotEmpty() == true &&
            (match.groups[1]?.value?.isNotEmpty() == true)
        ) {
            match.groups[1]?.value?.trim()
        } else {
            null
        }
    }
    /**
     * Unlike getMailAddress, this passes the selection straight through even when it is null.
     */
    private fun getPhoneNumber() = bradaDexProvider.getCompanyDescription(garlaVexProvider.getSelectedVtm())
    private fun copyPhoneToClipboard() {
        // Reads the number from the provider again instead of from chatsLinks.phone, so it follows
        // the current selection; it copies nothing when the result is null.
        getPhoneNumber()?.let {
            PhoneUtils.copyToClipboard(context, it)
        }
    }

    private fun openFacebookChat() {
        // Inside run, this is the link; a null or empty link does nothing.
        chatsLinks?.facebookChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("com.facebook.katana")
                    // The app attempt wraps the web URL in the Facebook app's facewebmodal deep
                    // link.
                    intent.data = Uri.parse("fb://facewebmodal/f?href=${chatsLinks?.facebookChat}")
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    // The fallback restores the plain URL and clears the package so any app that
                    // handles ACTION_VIEW for it can open it.
                    intent.data = Uri.parse(chatsLinks?.facebookChat)
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    // Other failures from the first attempt show the feedback_no_app message.
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    private fun openInstagramChat() {
        chatsLinks?.instagramChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("com.instagram.android")
                    intent.data = Uri.parse(chatsLinks?.instagramChat)
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    // Here the data stays the same in both attempts; only the package restriction
                    // is removed.
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }


    private fun composeMail() {
        garlaVexProvider.getSelectedVtm()?.let {
            val mailAddress = bradaDexProvider.getCompanyEmail(it)
            // Nothing happens when no address is configured for the selection.
            if (!mailAddress.isNullOrEmpty()) {
                // The callback receives a string resource id, which is resolved and shown through
                // the view.
                MailUtils.sendMail(context, mailAddress) {
                    view.showMessage(context.getString(it))
                }
            }
        }
    }

    private fun openOkChat() {
        chatsLinks?.okChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("ru.ok.android")
                    intent.data = Uri.parse(chatsLinks?.okChat)
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    private fun openTelegramChat() {
        chatsLinks?.telegramChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("org.telegram.messenger")
                    intent.data = Uri.parse(chatsLinks?.telegramChat)
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    private fun openViberChat() {
        chatsLinks?.viberChat?.let {
            if (it.isNotEmpty()) {
                try {
                    // Any value containing "http" opens as a generic ACTION_VIEW link with no
                    // package restriction.
                    if (chatsLinks?.viberChat?.contains("http") == true) {
                        val uri = Uri.parse(chatsLinks?.viberChat)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    } else {
                        // Not a web link: treat the value as a phone number for Viber
                        val uri = Uri.parse("tel:" + extractPhone(chatsLinks?.viberChat!!))
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Targets Viber's activity explicitly by class name, so if Viber is
                        // missing, startActivity throws and the catch below shows feedback_no_app.
                        intent.setClassName(
                            "com.viber.voip",
                            "com.viber.voip.WelcomeActivity"
                        )
                        intent.data = uri
                        context.startActivity(intent)
                    }
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    private fun openVkChat() {
        chatsLinks?.vkChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("com.vkontakte.android")
                    intent.data = Uri.parse(chatsLinks?.vkChat)
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }

    private fun openWhatsAppChat() {
        chatsLinks?.whatsAppChat?.run {
            if (this.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)

                try {
                    intent.setPackage("com.whatsapp")
                    intent.data = Uri.parse(chatsLinks?.whatsAppChat)
                    context.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    intent.setPackage(null)
                    context.startActivity(intent)
                } catch (ignore: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            }
        }
    }
}
