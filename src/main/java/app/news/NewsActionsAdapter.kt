/*
 * Shows news items as expandable cards in a RecyclerView, each with a title, optional picture,
 * date, unread star and a WebView body that is visible only while the item is flagged. The host
 * sets newsItems and listener; onBindViewHolder hands each item to NewsItemViewHolder.bind, which
 * runs one bind step per part of the row. A tap on either clickable area notifies the listener
 * when the item is about to expand, then markAsRead flips the flag, clears it on the other items
 * and calls notifyItemChanged, so the affected rows rebind. The injected managers must be in place
 * before any binding, which the first init block ensures.
 */
package app.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.ScreenUtils
import app.format.UrlOpener
import app.language2.LanguageManager
import app.logging.Logger2
import recycler.BaseRecyclerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.text.DateFormat
import java.util.regex.Pattern
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView

class NewsActionsAdapter(
    private val context: Context
) : BaseRecyclerAdapter() {

    /**
     * Supplies the locale for the short date format in bindDate; filled by the injection call in
     * the first init block.
     */
    @Inject
    lateinit var localeProvider: LanguageManager

    /**
     * Passed to UrlOpener when a link tapped in a body opens a call, intent or web page.
     */
    @Inject
    lateinit var loggingProvider: Logger2

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so injection
        // happens before any later field is set up and before any bind.
        TaxophoneApplication.instance.appComponent.injectNewsActionsAdapter(this)
    }

    /**
     * A null list counts as zero rows. markAsRead changes the isFlagged field of these items in
     * place.
     */
    var newsItems: MutableList<FlaggedNewsItem>? = null
    var listener: OnNewsActionListener? = null
    /**
     * This and the next three values are assigned once in the second init block.
     */
    private val screenWidth: Int
    private val imageHeight: Int
    private val imageRadius: Float
    private val requestOptions: RequestOptions
    private val titleMaxLines: Int = 2
    /**
     * Matches any "<...>" run, so a body with even one tag is treated as HTML; compiled on first
     * use.
     */
    private val tagRegex by lazy { Regex("<[^>]+>") }
    private val urlRegex by lazy { Regex("(https?\\S+)") }
    /**
     * The body goes in as the %s argument of String.format, so a '%' inside the body text is not
     * read as a format code.
     */
    private val htmlTemplate = "<!DOCTYPE html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    </head>\n" +
            " <body>%s</body>\n" +
            "</html>"

    private fun readImageRadius(): Float {
        // Radius applied to the two top corners of the picture.
        return context.resources.getDimension(R.dimen.news_item_image_radius)
    }

    private fun readScreenWidth(): Int {
        // Used as the target width of every loaded picture.
        return ScreenUtils.getScreenWidth()
    }

    private fun readImageHeight(): Int {
        return context.resources.getDimension(R.dimen.news_item_image_height).toInt()
    }

    private fun createWebViewClient(): WebViewClient {
        // Routes a link tapped inside a body by its prefix. Returning true stops the WebView from
        // loading it; null, empty or unmatched URLs return false and the WebView handles them.
        // "tel:" is tested before "http", and "http" also covers "https".
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && url.isNotEmpty()) {
                    if (url.startsWith("tel:")) {
                        UrlOpener.dialPhone(context, url)
                        return true
                    } else if (url.startsWith("mailto")) {
                        UrlOpener.sendEmail(context, url)
                        return true
                    } else if (url.startsWith("callto:")) {
                        UrlOpener.openCallto(context, url, loggingProvider)
                        return true
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        UrlOpener.openIntentUri(context, url, loggingProvider)
                        return true
                    } else if (url.startsWith("http")) {
                        UrlOpener.openUrl(context, url, loggingProvider)
                        return true
                    }
                }
                return false
            }
        }
    }

    // Wraps every distinct URL found in the text into an anchor tag.
    private fun linkifyText(text: String): String {
        val patternStr = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)"
        val pattern = Pattern.compile(
            patternStr,
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
        )
        val matcher = pattern.matcher(text)
        val matches = mutableListOf<String>()
        while (matcher.find()) {
            val urlStr = text.substring(matcher.start(1), matcher.end())
            // Each distinct URL is kept once, because the replace below already rewrites every
            // occurrence of it.
            if (!matches.contains(urlStr)) matches.add(urlStr)
        }
        var sText = text
        if (matches.isNotEmpty()) for (match in matches) sText = sText.replace(
            match,
            "<a href=\"$match\">$match</a>"
        )

        return sText
    }

    init {
        screenWidth = readScreenWidth()
        imageHeight = readImageHeight()
        imageRadius = readImageRadius()
        // Glide applies these transforms in order: first center-crop to the override size, then
        // round the corners.
        val cornersTransform = CenterCrop()
        // The arguments are top-left, top-right, bottom-right and bottom-left, so only the top
        // corners are rounded.
        val boundsTransform = GranularRoundedCorners(
            imageRadius, imageRadius, 0f, 0f
        )
        requestOptions =
            RequestOptions().transform(cornersTransform, boundsTransform)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsItemViewHolder {
        return NewsItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_news_actions, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as NewsItemViewHolder).bind(newsItems!![position], position)
    }

    override fun getItemCount(): Int {
        return newsItems?.size ?: 0
    }

    /**
     * Starting at -1 lets position 0 fade in the first time it is bound.
     */
    private var lastAnimatedPosition = -1

    // Rows fade in the first time they are shown while scrolling down
    private fun setAnimation(view: View, position: Int) {
        // Only positions past the highest one animated so far fade in. After rows 0 to 5 have been
        // shown, rebinding row 3 through notifyItemChanged or scrolling back up plays no
        // animation.
        if (position > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
            lastAnimatedPosition = position
        }
    }

    inner class NewsItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootView: View = itemView.findViewById(R.id.root_view)
        private val pictureView: ImageView = itemView.findViewById(R.id.news_item_image)
        private val pictureProgressBar: ProgressBar =
            itemView.findViewById(R.id.news_item_image_wait_bar)
        private val titleView: EllipsizedTextView = itemView.findViewById(R.id.news_item_title)
        private val dateView: TextView = itemView.findViewById(R.id.news_item_date)
        private val openIcon: ImageView = itemView.findViewById(R.id.news_item_open)
        private val unreadIcon: ImageView = itemView.findViewById(R.id.news_item_unread)
        private val bodyWebView: WebView = itemView.findViewById(R.id.web_view)

        /**
         * Either area toggles the row; the listeners are set in bindOpenButton.
         */
        private val clickableView0: View = itemView.findViewById(R.id.news_item_clickable_0)
        private val clickableView1: View = itemView.findViewById(R.id.news_item_clickable_1)

        private fun createImageListener(): RequestListener<Bitmap> {
            // Both callbacks return false, so Glide still puts the bitmap into pictureView itself
            // or shows its failure state. A failed load hides the picture area entirely.
            return object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    pictureView.visibility = View.VISIBLE
                    pictureProgressBar.visibility = View.GONE
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    pictureView.visibility = View.GONE
                    pictureProgressBar.visibility = View.GONE
                    return false
                }
            }
        }

        private fun loadPicture(newsItem: FlaggedNewsItem) {
            // No disk cache is used, so a picture not held in Glide's memory cache is fetched
            // again. It is decoded at screen width by imageHeight, then the shared crop and
            // rounding options are applied.
            Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(newsItem.pictureUrl)
                .override(screenWidth, imageHeight)
                .apply(requestOptions)
                .listener(createImageListener())
                .into(pictureView)
        }

        private fun bindDate(newsItem: FlaggedNewsItem) {
            // The date uses the SHORT style of the current app locale, not the device default.
            val df = DateFormat.getDateInstance(
                DateFormat.SHORT, localeProvider.currentLocale
            )

            // A missing time leaves an empty but visible date field.
            if (newsItem.createTime != null) {
                dateView.text = df.format(newsItem.createTime!!)
            } else {
                dateView.text = null
            }

            dateView.visibility = View.VISIBLE
        }

        private fun bindPicture(newsItem: FlaggedNewsItem) {
            val pictureUrl = newsItem.pictureUrl

            if (!pictureUrl.isNullOrEmpty()) {
                // INVISIBLE keeps the picture's space while the spinner shows. Clearing the bitmap
                // stops a recycled row from showing the previous item's picture.
                pictureView.visibility = View.INVISIBLE
                pictureProgressBar.visibility = View.VISIBLE
                pictureView.setImageBitmap(null)
                loadPicture(newsItem)
            } else {
                pictureView.visibility = View.GONE
            }
        }

        private fun bindOpenButton(newsItem: FlaggedNewsItem, position: Int) {
            // Only items with a body can expand. Without one, the arrow is hidden and both click
            // listeners are removed.
            if (!newsItem.body.isNullOrEmpty()) {
                // The arrow points the other way while the item is expanded.
                openIcon.rotation = if (newsItem.isFlagged) 180f else 0f
                openIcon.visibility = View.VISIBLE
                openIcon.setImageResource(R.drawable.ic_arrow)
                clickableView0.setOnClickListener { view ->
                    if (!newsItem.isFlagged) {
                        // position is the one captured at bind time, not re-read when the tap
                        // happens.
                        listener?.onNewsItemAction(position, newsItem)
                    }
                    markAsRead(newsItem)
                }
                clickableView1.setOnClickListener { view ->
                    if (!newsItem.isFlagged) {
                        listener?.onNewsItemAction(position, newsItem)
                    }
                    markAsRead(newsItem)
                }
            } else {
                openIcon.setImageBitmap(null)
                openIcon.visibility = View.GONE
                clickableView0.setOnClickListener(null)
                clickableView1.setOnClickListener(null)
            }
        }

        private fun bindTitle(newsItem: FlaggedNewsItem) {
            titleView.text = newsItem.header
            titleView.setMaxLines(titleMaxLines)
        }

        private fun bindUnread(newsItem: FlaggedNewsItem) {

            // The star shows only for items that are unread and collapsed.
            if (!newsItem.isWasRead && !newsItem.isFlagged) {
                unreadIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_multi_star))
                unreadIcon.visibility = View.VISIBLE
            } else {
                unreadIcon.setImageDrawable(null)
                unreadIcon.visibility = View.GONE
            }
        }

        // HTML bodies are shown as they are, plain text with links gets anchors,
        // any other text is shown in the default text color.
        private fun bindBody(newsItem: FlaggedNewsItem) {
            var body = newsItem.body
            if (body != null) {
                if (body.contains(tagRegex)) {
                    // The test is an exact, case-sensitive match on "<body>".
                    body = if (body.contains("<body>")) body else String.format(htmlTemplate, body)
                    bodyWebView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                    bodyWebView.settings.defaultFontSize = 12
                    bodyWebView.settings.standardFontFamily = "Roboto-Regular"
                    // A null base URL gives the page no origin. The content is passed as UTF-8
                    // HTML.
                    bodyWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)
                    bodyWebView.webChromeClient = WebChromeClient()
                    // Installing the client makes taps on links in the page go through the scheme
                    // routing above.
                    bodyWebView.webViewClient = createWebViewClient()
                } else {
                    if (body.contains(urlRegex)) {
                        var content = body
                        content = String.format(htmlTemplate, linkifyText(content))
                        bodyWebView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        bodyWebView.settings.defaultFontSize = 12
                        bodyWebView.settings.standardFontFamily = "Roboto-Regular"
                        bodyWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
                        bodyWebView.webChromeClient = WebChromeClient()
                        bodyWebView.webViewClient = createWebViewClient()
                    } else {
                        var content = body
                        content = "<font color='#3e4446'>$content</font>"
                        bodyWebView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        bodyWebView.settings.defaultFontSize = 12
                        bodyWebView.settings.standardFontFamily = "Roboto-Regular"
                        bodyWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
                    }
                }
            }
            ViewAnimUtils.setHeightWrapContent(bodyWebView)
            // Visibility follows the flag, which markAsRead flips and then rebinds.
            bodyWebView.visibility = if (newsItem.isFlagged) View.VISIBLE else View.GONE
        }

        // Toggles the given item and collapses every other expanded one.
        private fun markAsRead(newsItem: FlaggedNewsItem) {
            // Items are matched by itemId. Example: with A expanded and B collapsed, tapping B
            // clears A's flag and notifies index 0, then sets B's flag and notifies index 1, so A
            // collapses and B expands. Tapping the expanded A notifies only A's index.
            newsItems?.let { items ->
                items.forEachIndexed { index, item ->
                    if (item.itemId != newsItem.itemId) {
                        if (item.isFlagged) {
                            item.isFlagged = false
                            notifyItemChanged(index)
                        }
                    } else {
                        newsItem.isFlagged = !newsItem.isFlagged
                        notifyItemChanged(index)
                    }
                }
            }
        }

        fun bind(newsItem: FlaggedNewsItem, position: Int) {
            // Runs again on every notifyItemChanged, so each step sets every view it touches back
            // from the item's current state.
            setAnimation(rootView, position)
            bindTitle(newsItem)
            bindPicture(newsItem)
            bindDate(newsItem)
            bindOpenButton(newsItem, position)
            bindUnread(newsItem)
            bindBody(newsItem)
        }
    }


    interface OnNewsActionListener {
        /**
         * Receives the tapped item as a NewsItem, together with its position at bind time.
         */
        fun onNewsItemAction(position: Int, newsItem: NewsItem)
    }
}
