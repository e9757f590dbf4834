/*
 * Drives the feedback panel for a finished order: a star rating, a horizontal list of answer or
 * requirement choices, a strip of attached photos, a favourite or black-list toggle button, a
 * comment link and a send button. The host calls reset or updateView to wire the child views, and
 * onAttachedToWindow installs the rating listener. Each rating change goes through
 * applyRatingValue, which updates the answers stored in the OrderProvider singleton, refills the
 * choice list and shows or hides the other views. Photo data is always read from the PhotoSelector
 * singleton. The button's tag carries the rating, and feedbackWasSent locks every input once it is
 * true.
 */
package app.ordershistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseView
import app.crews.CrewsManager
import app.tracking.CrewTypesCache
import dialogs.ConfirmDialog
import photos.PhotoSelector
import app.logging.Logger2
import app.order.OrderProvider
import app.orders.AppSettings
import app.history.PhotosAdapter2
import app.history.PhotosAdapter2.PhotoActionListener
import requirements.RequirementsRepository
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter.ChoiceItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView
import app.format.ScreenUtils
import java.io.File
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Implements PhotoActionListener so that taps in the photo strip come back through onItemClicked
 * and onRemoveClicked, with the strip position as the index.
 */
class OrderFeedbackView(context: Context) : BaseView(context), PhotoActionListener {
    lateinit var orderRating: RatingBar
    lateinit var orderRatingComment: TextView
    lateinit var universalButtonTextView: TextView
    lateinit var choiceRecyclerView: RecyclerView

    lateinit var addPhotoTextView: TextView
    lateinit var selectedPhotosRecycler: RecyclerView

    private lateinit var choiceAdapter: FinishOrderChoiceAdapter
    /**
     * Holds the rating applied before the current one, or -1 before the first. applyRatingValue
     * compares it with the new rating to decide whether to clear the stored answers. For example,
     * going from 4 to 5 keeps them, while going from 2 to 4 clears them.
     */
    private var previousRatingValue = -1

    /**
     * Holds the last rating passed to applyRatingValue, or -1. The non-auction choice click
     * rebuilds its items from this value.
     */
    var ratingValue = -1
        private set
    lateinit var sendCommentView: Button
    private lateinit var photosAdapter: PhotosAdapter2

    /**
     * Stays false until the rating comment has been set by updateRatingComment or by the first
     * rating listener. Until then, restoreState shows the default prompt.
     */
    private var ratingInitialized = false
    /**
     * Holds one of "usual", "favourite" or "black". All checks are plain string comparisons, so
     * any other value counts as neither favourite nor black.
     */
    var favoriteKind: String = "usual"
    /**
     * When true, the rating bar swallows touches and both choice clicks and button clicks are
     * ignored. Only reset sets it back to false.
     */
    var feedbackWasSent: Boolean = false

    lateinit var commentLink: LinkToOtherOptionView
    var listener: Listener? = null

    /**
     * Holds the whole-star rating, 0 to 5, taken from the bar after rounding up. A value of 0
     * means there is no rating yet.
     */
    private var rating = 0
    /**
     * Stays false until the first applyRatingValue call, and reset sets it back to false. While
     * false, drags on the choice list are intercepted.
     */
    private var choicesShown = false
    var historyItem: OrdersHistoryItem? = null
    var showImageClickHandler: ((String) -> Unit)? = null

    /**
     * Creates both adapters before the layout is inflated. setupPhotosRecycler later replaces the
     * photo adapter with a fresh one.
     */
    init {
        choiceAdapter = FinishOrderChoiceAdapter()
        photosAdapter = PhotosAdapter2()
        initView()
    }

    private fun initView() {
        // Passing attachToRoot true puts the layout inside this view, so the findViewById calls in
        // bindViews resolve. resetCommentLink then uses the bound lateinit fields, so it must run
        // after bindViews.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        resetCommentLink()
    }


    /**
     * Showing sets VISIBLE before scaling to 1, because scaling a GONE view would not be seen.
     * Hiding scales to 0 over 250 ms and sets GONE only in the end action.
     */
    private fun setViewVisibleAnimated(button: View, visible: Boolean) {
        if (visible) {
            button.visibility = VISIBLE
            button.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(250)
        } else {
            button.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(250)
                .withEndAction { hideAfterAnimation(button) }
        }
    }

    private fun hideAfterAnimation(button: View) {
        button.visibility = GONE
    }

    /**
     * A "favourite" crew gets the done text, the accent colour and a heart tinted with the
     * favourite colour. Any other kind gets the outline icon, the toolbar text colour and the add
     * text. The icon is placed above the text.
     */
    private fun setFavouriteButtonState() {
        val context: Context? = getContext()
        if (favoriteKind == "favourite") {
            universalButtonTextView!!.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (context != null) {
                universalButtonTextView!!.setTextColor(
                    ContextCompat.getColor(context, R.color.accent)
                )
            }
            val drawable1 = BitmapUtils.getTintedDrawable(
                R.drawable.ic_favorite_list_done,
                R.color.favorite_heart_color
            )
            if (drawable1 != null) {
                val drawable2: Drawable? = resizeDrawable(drawable1)
                universalButtonTextView!!.setCompoundDrawables(null, drawable2, null, null)
            }
        } else {
            var drawable1 = BitmapUtils.getDrawable(R.drawable.ic_favorite_list)
            if (drawable1 != null) {
                val drawable2: Drawable? = resizeDrawable(drawable1)
                universalButtonTextView!!.setCompoundDrawables(null, drawable2, null, null)
            }
            if (context != null) {
                universalButtonTextView!!.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.toolbar_title_text_color
                    )
                )
            }
            universalButtonTextView!!.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Mirrors the favourite state for the black list: "black" shows the done text, the accent
     * colour and the done icon, and any other kind shows the plain icon and the add text.
     */
    private fun setBlackListButtonState() {
        val context: Context? = getContext()
        if (this.favoriteKind == "black") {
            universalButtonTextView!!.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButtonTextView!!.setTextColor(
                    ContextCompat.getColor(context, R.color.accent)
                )
            }
            var drawable1 = BitmapUtils.getDrawable(R.drawable.ic_black_list_done)
            if (drawable1 != null) {
                val drawable2: Drawable? = resizeDrawable(drawable1)
                universalButtonTextView!!.setCompoundDrawables(null, drawable2, null, null)
            }
        } else {
            var drawable1 = BitmapUtils.getDrawable(R.drawable.ic_black_list)
            if (drawable1 != null) {
                val drawable2: Drawable? = resizeDrawable(drawable1)
                universalButtonTextView!!.setCompoundDrawables(null, drawable2, null, null)
            }
            universalButtonTextView!!.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButtonTextView!!.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.toolbar_title_text_color
                    )
                )
            }
        }
    }

    /**
     * Builds a new adapter from the current PhotoSelector pairs. The horizontal layout stacks from
     * the end and then jumps to the last item, so the newest photo sits at the right edge.
     */
    private fun setupPhotosRecycler() {
        val selectedPhotos = getFilesAdapterData()

        photosAdapter = PhotosAdapter2()
        photosAdapter.setItems(selectedPhotos)


        selectedPhotosRecycler!!.adapter = photosAdapter
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        layoutManager.stackFromEnd = true
        selectedPhotosRecycler!!.layoutManager = layoutManager

        photosAdapter.setListener(this)
        photosAdapter.notifyDataSetChanged()


        selectedPhotosRecycler!!.scrollToPosition(selectedPhotos.count() - 1)
    }


    /**
     * setCompoundDrawables draws a drawable with its existing bounds, so the bounds are set here
     * and the same drawable is returned changed. The bounds are left 0, top small_margin, right
     * equal to the icon width, and bottom equal to 1.3 times the width. For example, a 24 px width
     * gives a bottom of 31. A null drawable passes through unchanged.
     */
    private fun resizeDrawable(drawable1: Drawable?): Drawable? {
        if (drawable1 != null) {
            val defaultIconWidth =
                resources.getDimension(R.dimen.extra_medium_margin).toInt()
            drawable1.setBounds(
                0,
                resources.getDimension(R.dimen.small_margin).toInt(),
                defaultIconWidth, (defaultIconWidth.toDouble() * 1.3f).toInt()
            )
            return drawable1
        }
        return drawable1
    }

    /**
     * Picks the comment text for the current rating: 0 shows the prompt, 5 shows the positive text
     * (plus the favourites note when favourites are on and the crew is a favourite), 4 shows the
     * positive text, and 1 to 3 show the negative text.
     */
    private fun updateRatingComment() {
        ratingInitialized = true
        // Posts the update so that it runs as a later message on the view's queue rather than
        // inside this call.
        orderRating!!.post { orderRating!!.rating = rating.toFloat() }
        if (rating == 0) {
            orderRatingComment!!.setText(R.string.finish_order_rating_comment)
        } else if (rating == 5) {
            val res = resources
            var commentText = res.getText(R.string.drivers_rating_positive_text)
            if (CrewsManager.getInstance().isFavoritesEnabled() && favoriteKind == "favourite") {
                commentText = "$commentText " + res.getString(R.string.add_driver_to_favorites_text)
            }
            orderRatingComment!!.text = commentText
        } else if (rating == 4) {
            orderRatingComment!!.setText(resources.getText(R.string.drivers_rating_positive_text))
        } else if (rating < 4) {
            orderRatingComment!!.setText(resources.getText(R.string.negative_feedback_text))
        }
    }


    private fun setupRatingTouchListener() {
        // Returning false lets the bar still handle each touch while feedback is unsent, and only
        // the star style changes here. Once feedbackWasSent is true, returning true consumes every
        // touch, so the rating can no longer change.
        orderRating!!.setOnTouchListener(OnTouchListener { view: View?, event: MotionEvent ->
            if (!feedbackWasSent) {
                if (event.action != MotionEvent.ACTION_DOWN) {
                    if (event.action != MotionEvent.ACTION_UP) {
                        return@OnTouchListener false
                    }
                    // If the bar still reads 0 when the finger lifts, it goes back to the
                    // unselected style. A DOWN event, or an UP event with a rating, gets the
                    // selected style.
                    if (orderRating!!.rating == 0f) {
                        setRatingBarUnselectedStyle()
                        return@OnTouchListener false
                    }
                }
                setRatingBarSelectedStyle()
                return@OnTouchListener false
            }
            true
        })
    }

    private fun setRatingBarSelectedStyle() {
        var context = context
        if (context != null) {
            // Swaps the tiled star drawable. restoreState and the touch listener switch between
            // this style and the unselected one.
            orderRating!!.setProgressDrawableTiled(
                ContextCompat.getDrawable(context, R.drawable.selected_rating_bar))
        }
    }

    /**
     * Restores the default comment title and icon with no subtitle, and shows the link. It also
     * resets the add-photo and send button texts, so reset clears any title set through
     * setCommentTitle.
     */
    private fun resetCommentLink() {
        commentLink!!.setTitle(R.string.order_comment_title)
        commentLink!!.setSubtitle(null)
        commentLink!!.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment))
        commentLink!!.visibility = VISIBLE
        addPhotoTextView!!.setText(R.string.order_statistics_add_photo)
        sendCommentView!!.setText(R.string.fragment_referral_code_checked_button)
    }

    private fun setRatingBarUnselectedStyle() {
        var context = context
        if (context != null) {
            orderRating!!.setProgressDrawableTiled(
                ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar))
        }
    }


    private fun bindCommentLink() {
        // Fades the comment link in when there is a rating and out at 0. The callback passed with
        // the fade reports noRating to the listener, if one is set.
        ViewTransitions.fadeVisibility(commentLink, hasRating()) {
            listener?.onStateChanged(
                !hasRating()
            )
        }
    }


    private fun scrollPhotosToEnd(selectedPhotos: List<Pair<String, String>>) {
        // Guards against an empty list, which would give index -1.
        if (selectedPhotos.isNotEmpty())
            selectedPhotosRecycler!!.smoothScrollToPosition(selectedPhotos.count() - 1)
    }

    private fun showBlackListDialog() {
        val activity = context
        // The dialog appears only when the context is an AppCompatActivity. Otherwise the tap does
        // nothing. "Yes" toggles the black list and "No" changes nothing.
        if (activity is AppCompatActivity) {
            ConfirmDialog.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_black_dialog_message)
                .setPositiveButton(
                    R.string.app_yes
                ) {
                    toggleBlackList()
                }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(ConfirmDialog.Builder.defaultStyle())
        }
    }

    private fun showFavouriteDialog() {
        val activity = this.context
        // Uses the same AppCompatActivity check as the black-list dialog, and "Yes" toggles the
        // favourite state.
        if (activity is AppCompatActivity) {
            ConfirmDialog.Builder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_white_dialog_message)
                .setPositiveButton(R.string.app_yes) { toggleFavourite() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(ConfirmDialog.Builder.defaultStyle())
        }
    }

    private fun showPhotoViews() {
        // Photo views appear only when client feedback photos are enabled in AppSettings, while
        // hidePhotoViews hides them unconditionally.
        if (AppSettings.isUseClientFeedbackPhotos()) {
            addPhotoTextView!!.visibility = VISIBLE
            selectedPhotosRecycler!!.visibility = VISIBLE
        }
    }

    /**
     * Pairs each preview path with the full path at the same index. Pairs are built only when both
     * lists exist and have equal sizes, and a pair with either path empty is dropped. For example,
     * previews [a, ""] and full paths [A, B] give [(a, A)]. Mismatched sizes give an empty list.
     */
    private fun getFilesAdapterData(): List<Pair<String, String>> {
        val filenames = PhotoSelector.getInstance().previewPaths
        val fullFileNames = PhotoSelector.getInstance().photoPaths
        val result = ArrayList<Pair<String, String>>()
        if (filenames != null && fullFileNames != null && filenames.size == fullFileNames.size) {
            for (i in fullFileNames.indices) {
                val filename = filenames!![i]
                val fullFilePath = fullFileNames[i]
                if (filename!!.length > 0 && fullFilePath!!.length > 0) result.add(
                    Pair<String, String>(filename, fullFilePath)
                )
            }
        }
        return result
    }

    @DrawableRes
    private fun getChoiceIcon(title: Int): Int {
        when (title) {
            R.string.finish_order_choice_0_good_msg -> return R.drawable.ic_good_driving
            R.string.finish_order_choice_1_good_msg -> return R.drawable.ic_good_driver
            R.string.finish_order_choice_2_good_msg -> return R.drawable.ic_good_salon
            R.string.finish_order_choice_3_good_msg -> return R.drawable.ic_good_music
            R.string.finish_order_choice_0_bad_msg -> return R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_bad_msg -> return R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_bad_msg -> return R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_bad_msg -> return R.drawable.ic_bad_music
        }
        return 0
    }


    /**
     * Returns the selector's full paths that are not in linkedPhotos, skipping empty paths. For
     * example, photos [A, B, C] with linked [B] give [A, C]. A null or empty linked list, or no
     * selected photos, gives an empty list. updatePhotos passes the result to the adapter's
     * setFavorites.
     */
    private fun getUnlinkedPhotos(linkedPhotos: MutableList<String>?): List<String> {
        val result: MutableList<String> = ArrayList()
        val fullFileNames = PhotoSelector.getInstance().photoPaths
        if (linkedPhotos != null && linkedPhotos.isNotEmpty() && fullFileNames != null && fullFileNames.isNotEmpty()) {
            for (fullFilePath in fullFileNames) {
                if (fullFilePath!!.length > 0 && !linkedPhotos.contains(fullFilePath)) {
                    result.add(fullFilePath)
                }
            }
        }
        return result
    }

    /**
     * Null input returns null, which is then passed straight to the adapter. Each requirement
     * becomes an item with its feedback image and name, marked selected from isSelectedFeedback. A
     * null element throws at the !! operator.
     */
    private fun buildRequirementItems(requirements: List<Requirement?>?): List<ChoiceItem>? {
        if (requirements == null) {
            return null
        }
        val items = ArrayList<ChoiceItem>()
        for (requirement in requirements) {
            val item = ChoiceItem(Requirement.getImageForFeedback(requirement), requirement!!.name)
            item.selected = requirement.isSelectedFeedback
            items.add(item)
        }
        return items
    }

    /**
     * Ratings 0 to 2 map to the bad answers, 3 to the neutral answers, and 4 or 5 to the good
     * answers. Anything else, such as the initial -1, gets an empty list.
     */
    private fun getChoicesForRating(rating: Int): List<FinishOrderAnswer?> {
        val orderProvider = OrderProvider.getInstance()
        when (rating) {
            0, 1, 2 -> return orderProvider.getBadAnswers()

            3 -> return orderProvider.getNeutralAnswers()
            4, 5 -> return orderProvider.getGoodAnswers()
            else -> {}
        }
        return ArrayList()
    }

    /**
     * Takes the crew type from the history item's crew group when details exist, otherwise from
     * the currently selected crew type. It then keeps only the repository requirements marked for
     * the Rating that matches this integer. A null repository list gives an empty list.
     */
    private fun getRequirementsForRating(rating: Int): MutableList<Requirement?> {
        val crewType: CrewType?
        val item = historyItem
        crewType = if (item != null && item.getHistoryItemDetails() != null) {
            CrewTypesCache.getInstance().findCrewType(item.getHistoryItemDetails().crewGroupId)
        } else {
            CrewTypesCache.getInstance().selectedCrewType
        }

        var requirements = RequirementsRepository.getInstance().getRequirements(crewType)
        if (requirements == null) {
            return ArrayList()
        }
        val result: MutableList<Requirement?> = ArrayList()
        val r: Requirement.Rating = Requirement.Rating.fromInteger(rating)

        for (req in requirements as List<Requirement?>) {
            if (req != null && req.isUseAttrForRating(r)) result.add(req)
        }
        return result
    }

    /**
     * Fills the choice list in one of two modes. In auction mode it reuses the requirements stored
     * in OrderProvider only when they exist and the stored rating equals the current one;
     * otherwise it recomputes them, and either way stores them back. In the other mode it shows
     * the answers for the rating, and the list counts as empty at rating 0 even though 0 maps to
     * the bad answers.
     */
    private fun setupChoiceRecycler() {
        val empty: Boolean
        val orderProvider: OrderProvider = OrderProvider.getInstance()

        if (orderProvider.isAuctionMode()) {
            val currentRequirements = orderProvider.getFinishAnswersAttrs(true) as MutableList<Requirement?>?

            val currentRating = orderProvider.getUpdatedOrderRating()
            val choices = if (currentRating != rating || currentRequirements == null) {
                getRequirementsForRating(rating)
            } else {
                currentRequirements
            }
            empty = choices.isEmpty()
            orderProvider.setFinishAnswersAttrs(choices, true)
            choiceAdapter.setItems(buildRequirementItems(choices))
        } else {
            val choices = getChoicesForRating(rating)
            empty = choices.isEmpty() || rating == 0
            choiceAdapter.setItems(buildAnswerItems(choices))
        }
        // The universal button's click handler reads the rating from this tag to choose between
        // the black-list and favourite actions.
        universalButtonTextView!!.tag = rating
        choiceRecyclerView!!.adapter = choiceAdapter
        val layoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        choiceRecyclerView!!.layoutManager = layoutManager
        // INVISIBLE keeps the list's space in the layout, so the views below it do not shift.
        choiceRecyclerView!!.visibility = if (empty) INVISIBLE else VISIBLE
        choiceAdapter.setMarginEnabled(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        // Clicks are ignored once feedback is sent. In auction mode, the click flips the stored
        // requirement at this position and reports it to OrderProvider. Otherwise, it toggles an
        // answer built from the item's title in the provider's answer set. In both modes, the
        // items are rebuilt so the selection marks come from the provider.
        choiceAdapter.setOnItemClickListener { position: Int ->
            if (!feedbackWasSent) {
                if (orderProvider.isAuctionMode()) {
                    val currentRequirements =
                        orderProvider.getFinishAnswersAttrs(true) as MutableList<Requirement?>?

                    if (currentRequirements == null || currentRequirements.size <= position) {
                        return@setOnItemClickListener
                    }

                    val currentRequirement = currentRequirements[position] ?: return@setOnItemClickListener
                    currentRequirement.isSelectedFeedback = !currentRequirement.isSelectedFeedback
                    orderProvider.updateFeedbackSelection(currentRequirement, true)
                    choiceAdapter.setItems(buildRequirementItems(currentRequirements))
                } else {
                    val items = choiceAdapter.getItems()
                    if (items == null || items.size < position) {
                        return@setOnItemClickListener
                    }
                    val currentItem = items[position]
                    val currentAnswer = FinishOrderAnswer(currentItem.title)

                    if (orderProvider.containsFinishAnswer(currentAnswer, true)) {
                        currentAnswer.isSelected = false
                        orderProvider.removeFinishAnswer(currentAnswer, true)
                    } else {
                        currentAnswer.isSelected = true
                        orderProvider.addFinishAnswer(currentAnswer, true)
                    }
                    // Uses ratingValue rather than rating to rebuild the items. Both are set
                    // together in the rating listener, so they normally match.
                    choiceAdapter.setItems(buildAnswerItems(getChoicesForRating(ratingValue)))
                }
                choiceAdapter.notifyDataSetChanged()
            }
        }
        // Blocks user dragging of the choice list until a rating has been chosen
        choiceRecyclerView!!.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Scroll state 1 is RecyclerView's dragging state. choicesShown becomes true on the
            // first applyRatingValue call and false again only in reset.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return rv.scrollState == 1 && !isChoicesShown
            }
        })
    }

    /**
     * Hands the given path list to the photo adapter as its selected items, without refreshing it.
     */
    fun setSendFiles(photos: MutableList<String>?) {
        photosAdapter.selectedItems = photos

    }
    /**
     * Reloads the strip from PhotoSelector. Photos not in the given list are passed to
     * setFavorites. The scroll to the end is posted on the main looper 500 ms later rather than
     * run at once.
     */
    fun updatePhotos(photos: MutableList<String>?) {
        var selectedPhotos = getFilesAdapterData()
        photosAdapter.setItems(selectedPhotos)
        
        photosAdapter.setFavorites(getUnlinkedPhotos(photos))

        photosAdapter.notifyDataSetChanged()
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({scrollPhotosToEnd(selectedPhotos)}, 500)
    }

    /**
     * Null choices return null. Each item gets its icon from the title and is marked selected when
     * OrderProvider's stored answers contain that choice.
     */
    private fun buildAnswerItems(choices: List<FinishOrderAnswer?>?): List<ChoiceItem>? {
        if (choices == null) {
            return null
        }
        val orderProvider = OrderProvider.getInstance()
        val answers = orderProvider.getFinishAnswers(true)
        val items = ArrayList<ChoiceItem>()
        for (choice in choices) {
            val choiceItem = ChoiceItem(getChoiceIcon(choice!!.title), choice.title)
            choiceItem.selected = answers != null && answers.contains(choice)
            items.add(choiceItem)
        }
        return items
    }

    private val isChoicesShown: Boolean
        get() {
            return choicesShown
        }

    // Nudges the choice list when its last visible item is cut off by more than half its width
    private fun scrollChoiceListToFit() {
        // Works out how many fixed-width items fit the screen. For each count i from 1 to 8, it
        // computes the screen width minus i items and two margins, and stops at the first overflow
        // larger than half an item. For example, with a 1080 px screen, 300 px items and a 16 px
        // margin, i = 4 gives -152, which is more than 150, so the loop stops. The list then
        // scrolls by 150 px, half an item, after a 100 ms delay. No overflow means no scroll.
        val visibleCrews = 1
        val elementWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val margin = resources.getDimension(R.dimen.small_margin).toInt()
        val maxWidth = ScreenUtils.getScreenWidth()
        var widthAvailable = 0
        for (i in visibleCrews..8) {
            widthAvailable = maxWidth - (elementWidth * i + margin * 2)
            if (widthAvailable < 0) {
                if (abs(widthAvailable.toDouble()) > 0.5 * elementWidth) break
            }
        }
        if (widthAvailable < 0) {
            val toScroll =
                if (abs(widthAvailable.toDouble()) > 0.5 * elementWidth) (0.5 * elementWidth).toInt() else abs(
                    widthAvailable
                )
            // The current thread must have a Looper, or the !! operator throws. This method is
            // reached from the rating listener.
            val h = Handler(Looper.myLooper()!!)
            h.postDelayed({
                choiceRecyclerView!!.smoothScrollBy(
                    toScroll,
                    0
                )
            }, 100)
        }
    }

    private fun hideChoiceList() {
        choiceRecyclerView!!.visibility = INVISIBLE
    }

    private fun hidePhotoViews() {
        addPhotoTextView!!.visibility = GONE
        selectedPhotosRecycler!!.visibility = GONE
    }

    fun setCommentTitle(st: String) {
        // An empty string falls back to the default comment title.
        if (!st.isEmpty()) commentLink!!.setTitle(st) else commentLink!!.setTitle(R.string.order_comment_title)
    }

    /**
     * restoreState installs the rating listener and sets visibilities first. updateRatingComment
     * then sets the comment text and posts the stored rating to the bar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restoreState()
        updateRatingComment()
    }

    /**
     * Installs one of two rating listeners. When the black list or favourites are on, the listener
     * also marks the rating as initialized and may add the favourites note at 5. Otherwise, it
     * only picks the negative text below 4 and the positive text from 4. Both round a fractional
     * rating up, so 2.5 becomes 3, then write it back to the bar and pass it to applyRatingValue
     * and bindCommentLink.
     */
    private fun restoreState() {
        if (!ratingInitialized) orderRatingComment!!.setText(R.string.finish_order_rating_comment)
        val rbListener: RatingBar.OnRatingBarChangeListener =
            if (CrewsManager.getInstance().isBlackListEnabled() || CrewsManager.getInstance().isFavoritesEnabled()) RatingBar.OnRatingBarChangeListener { ratingBar: RatingBar, rating: Float, fromUser: Boolean ->
                ratingInitialized = true
                ratingBar.rating = ceil(rating.toDouble()).toFloat()
                this.rating = ratingBar.rating.toInt()
                when (this.rating) {
                    5 -> {
                        var commentText: CharSequence = resources.getText(R.string.drivers_rating_positive_text)
                        if (CrewsManager.getInstance().isFavoritesEnabled() && favoriteKind == "favourite") {
                            commentText = "$commentText " + resources.getString(R.string.add_driver_to_favorites_text)
                        }
                        orderRatingComment!!.text = commentText
                    }

                    4 -> orderRatingComment!!.setText(resources.getText(R.string.drivers_rating_positive_text))
                    else -> if (this.rating < 4) orderRatingComment!!.setText(resources.getText(R.string.negative_feedback_text))
                }
                applyRatingValue(this.rating)
                bindCommentLink()
            }
            else RatingBar.OnRatingBarChangeListener { ratingBar: RatingBar, rating: Float, fromUser: Boolean ->
                ratingBar.rating = ceil(rating.toDouble()).toFloat()
                this.rating = ratingBar.rating.toInt()
                orderRatingComment!!.setText(resources.getText(if (this.rating < 4) R.string.negative_feedback_text else R.string.drivers_rating_positive_text))
                applyRatingValue(this.rating)
                bindCommentLink()
            }
        orderRating!!.onRatingBarChangeListener = rbListener
        val selectedPhotos = PhotoSelector.getInstance()
        val result = selectedPhotos.photoPaths
        // Photo views appear when the selector holds photos, or when there is a rating. With no
        // photos and no rating they are hidden.
        if (result != null && result.isNotEmpty()) {
            showPhotoViews()
        } else {
            if (rating <= 0) {
                hidePhotoViews()
            } else showPhotoViews()
        }
        // Hides the button at 0 and 3. It shows the black-list state at 1 or 2 and the favourite
        // state at 4 or 5, but only when that feature is enabled. Each return only skips the
        // button update, since nothing follows the when.
        when (rating) {
            0, 3 -> universalButtonTextView!!.visibility = GONE
            1, 2 -> {
                if (!CrewsManager.getInstance().isBlackListEnabled()) return
                setBlackListButtonState()
                setViewVisibleAnimated(universalButtonTextView, true)
            }

            5, 4 -> {
                if (!CrewsManager.getInstance().isFavoritesEnabled()) return
                setFavouriteButtonState()
                setViewVisibleAnimated(universalButtonTextView, true)
            }

            else -> {}
        }
    }

    /**
     * Applies a new rating. It records the rating, tags the button when either crew feature is on,
     * and for each band sets the star style, clears the stored answers when the band changes,
     * marks the choices as shown, scrolls the list back to the start and fades it in, sets the
     * button and updates the photo views. It then refills the choices for the current mode.
     */
    private fun applyRatingValue(value: Int) {
        ratingValue = value

        val orderProvider: OrderProvider = OrderProvider.getInstance()
        val crewManager: CrewsManager = CrewsManager.getInstance()
        if (crewManager.isFavoritesEnabled() || crewManager.isBlackListEnabled()) {
            universalButtonTextView!!.tag = value
        }
        when (value) {
            0 -> {
                setRatingBarUnselectedStyle()
                // Stored answers are cleared unless the previous rating was also 0.
                if (previousRatingValue != 0) {
                    orderProvider.clearFinishAnswers(true)
                }
                choicesShown = true
                choiceRecyclerView!!.smoothScrollToPosition(0)
                // At 0, the list stays visible only in auction mode when requirements exist for
                // rating 0. Otherwise, it fades to transparent and is then made INVISIBLE.
                if (getRequirementsForRating(0).isNotEmpty() && orderProvider.isAuctionMode()) {
                    if (choiceRecyclerView!!.visibility != VISIBLE) {
                        choiceRecyclerView!!.alpha = 0f
                        choiceRecyclerView!!.visibility = VISIBLE
                        val animator = choiceRecyclerView!!.animate().alpha(1f).setDuration(200)
                        animator.start()
                    }
                } else if (choiceRecyclerView!!.visibility != INVISIBLE) {
                    choiceRecyclerView!!.visibility = VISIBLE
                    val animator =
                        choiceRecyclerView!!.animate().alpha(0f).setDuration(200).withEndAction {
                            hideChoiceList()}
                    animator.start()
                }
                if (crewManager.isFavoritesEnabled() || crewManager.isBlackListEnabled()) {
                    setViewVisibleAnimated(universalButtonTextView, false)
                }
                // With no requirements for rating 0, the photo views are hidden and the selector
                // is cleared. The check below then shows or hides the photo views from whatever
                // the selector holds.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoViews()
                    PhotoSelector.getInstance().clear()
                }
                val result = PhotoSelector.getInstance().photoPaths
                if (result != null) {
                    if (result.isNotEmpty()) {
                        showPhotoViews()
                    } else {
                        hidePhotoViews()
                    }
                } else {
                    hidePhotoViews()
                }
            }
            1, 2 -> {
                setRatingBarSelectedStyle()
                // Moving into 1 or 2 from outside that band clears the stored answers. For
                // example, 5 to 2 clears them, while 1 to 2 keeps them.
                if (previousRatingValue !in 1..2) {
                    orderProvider.clearFinishAnswers(true)
                }
                choicesShown = true
                choiceRecyclerView!!.smoothScrollToPosition(0)
                if (choiceRecyclerView!!.visibility != VISIBLE) {
                    choiceRecyclerView!!.alpha = 0f
                    choiceRecyclerView!!.visibility = VISIBLE
                    choiceRecyclerView!!.animate().alpha(1f).setDuration(200).start()
                }
                if (!crewManager.isBlackListEnabled()) {
                    setViewVisibleAnimated(universalButtonTextView, false)
                } else {
                    setBlackListButtonState()
                    setViewVisibleAnimated(universalButtonTextView, true)
                }
                showPhotoViews()
            }

            3 -> {
                setRatingBarSelectedStyle()
                // Moving to 3 from any other rating clears the answers. Only this band nudges the
                // list with scrollChoiceListToFit.
                if (previousRatingValue != 3) {
                    orderProvider.clearFinishAnswers(true)
                }
                choicesShown = true
                choiceRecyclerView!!.smoothScrollToPosition(0)
                if (choiceRecyclerView!!.visibility != VISIBLE) {
                    choiceRecyclerView!!.alpha = 0f
                    choiceRecyclerView!!.visibility = VISIBLE
                    choiceRecyclerView!!.animate().alpha(1f).setDuration(200).start()
                }
                if (crewManager.isFavoritesEnabled() || crewManager.isBlackListEnabled()) {
                    setViewVisibleAnimated(universalButtonTextView, false)
                }
                showPhotoViews()
                scrollChoiceListToFit()
            }

            4, 5 -> {
                setRatingBarSelectedStyle()
                // Arriving at 4 or 5 from below 4, including the initial -1, clears the answers.
                // For example, 3 to 5 clears them, while 4 to 5 keeps them.
                if (previousRatingValue < 4) {
                    orderProvider.clearFinishAnswers(true)
                }
                choicesShown = true
                choiceRecyclerView!!.smoothScrollToPosition(0)
                if (choiceRecyclerView!!.visibility != VISIBLE) {
                    choiceRecyclerView!!.alpha = 0f
                    choiceRecyclerView!!.visibility = VISIBLE
                    choiceRecyclerView!!.animate().alpha(1f).setDuration(200).start()
                }
                if (crewManager.isFavoritesEnabled()) {
                    setFavouriteButtonState()
                    setViewVisibleAnimated(universalButtonTextView, true)
                }
                showPhotoViews()
            }

            else -> {}
        }
        // In auction mode, the freshly filtered requirements replace the stored ones. This
        // overwrites any earlier selections, and setupChoiceRecycler later reads them back.
        if (OrderProvider.getInstance().isAuctionMode()) {
            val requirements = getRequirementsForRating(value)
            choiceAdapter.setItems(buildRequirementItems(requirements))
            orderProvider.setFinishAnswersAttrs(requirements, true)
        } else {
            choiceAdapter.setItems(buildAnswerItems(getChoicesForRating(value)))
        }
        // Updated only after the band checks above, so those checks compare against the rating
        // from before this call.
        previousRatingValue = ratingValue
        choiceAdapter.setMarginEnabled(value == 3)
        choiceAdapter.notifyDataSetChanged()
        // setupChoiceRecycler compares this stored rating with the current one to decide whether
        // to reuse the stored requirements.
        OrderProvider.getInstance().setUpdatedOrderRating(rating)
    }

    /**
     * Starts the button hidden at scale 0, so setViewVisibleAnimated grows it into view.
     */
    private fun setupUniversalButton() {
        universalButtonTextView!!.scaleX = 0f
        universalButtonTextView!!.scaleY = 0f
        universalButtonTextView!!.visibility = GONE
        universalButtonTextView!!.setOnClickListener { view: View ->
            if (!feedbackWasSent) {
                // The tag holds the rating. At 1 or 2, if the crew is not black-listed a confirm
                // dialog is shown, otherwise it is un-listed directly. At 4 or 5 the favourite
                // state works the same way. Other ratings do nothing, and a non-numeric tag is
                // logged.
                val ratingTag = view.tag
                if (ratingTag != null) {
                    try {
                        val check = ratingTag.toString().toInt()
                        when (check) {
                            1, 2 -> if (favoriteKind != "black") {
                                showBlackListDialog()
                            } else {
                                toggleBlackList()
                            }

                            4, 5 -> if (favoriteKind != "favourite") {
                                showFavouriteDialog()
                            } else {
                                toggleFavourite()
                            }
                        }
                    } catch (e: NumberFormatException) {
                        Logger2.getInstance().logError(e)
                    }
                }
            }
        }
    }

    /**
     * Switches between "black" and "usual". A "favourite" crew also becomes "black", because any
     * value other than "black" counts as not listed.
     */
    private fun toggleBlackList() {
        this.favoriteKind = if (this.favoriteKind == "black") "usual" else "black"
        this.setBlackListButtonState()
    }

    /**
     * Switches between "favourite" and "usual", and a "black" crew becomes "favourite".
     */
    private fun toggleFavourite() {
        this.favoriteKind = if (this.favoriteKind == "favourite") "usual" else "favourite"
        this.setFavouriteButtonState()
    }

    /**
     * Binds every lateinit view field. All later code uses these fields with !! and relies on this
     * having run from initView.
     */
    private fun bindViews() {
        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButtonTextView = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
    }

    /**
     * Reads the kind from the history item's assigned crew, and falls back to "usual" when there
     * is no item, no crew or no kind.
     */
    private fun loadFavouriteKind() {
        val item = historyItem
        favoriteKind = if (item != null) {
            item.getAssignedCrew()?.favoriteKind ?: "usual"

        } else "usual"
    }

    /**
     * Gives the same result as loadFavouriteKind, converted with toString. updateView calls both,
     * one on each side of the choice-list setup.
     */
    private fun loadFavouriteKindFromCrew() {
        val assignedCrew: CrewInfo? = historyItem?.getAssignedCrew()
        favoriteKind = (assignedCrew?.favoriteKind ?: "usual").toString()
    }

    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        // Replaces any earlier click listener. A null handler leaves the link clickable but doing
        // nothing.
        addPhotoTextView!!.setOnClickListener { view: View? -> invokeClickHandler(handler, view) }
    }

    private fun invokeClickHandler(handler: (() -> Unit)?, view: View?) {
        handler?.invoke()
    }

    /**
     * Returns the panel to an unrated, unsent state. It also drops the listener, so the host has
     * to set it again. favoriteKind is left unchanged. Because the choice list is rebuilt at
     * rating 0, it ends up INVISIBLE outside auction mode.
     */
    fun reset() {
        previousRatingValue = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        choicesShown = false
        orderRating!!.rating = 0f
        orderRatingComment!!.text = null
        photosAdapter.setItems(null)
        listener = null
        resetCommentLink()
        setupUniversalButton()
        setupChoiceRecycler()
        // PhotoSelector is reset before setupPhotosRecycler reads its state.
        PhotoSelector.getInstance().clear()
        setupPhotosRecycler()
    }

    /**
     * Receives true when the rating is 0 and false once a star is chosen. bindCommentLink sends
     * it.
     */
    interface Listener {
        fun onStateChanged(noRating: Boolean)
    }

    /**
     * The favourite kind must be loaded before setupUniversalButton runs. The rating touch guard
     * and the photo strip are wired next. bindCommentLink then fades the comment link to match the
     * current rating.
     */
    public override fun updateView() {
        loadFavouriteKind()
        setupUniversalButton()
        setupChoiceRecycler()
        loadFavouriteKindFromCrew()
        setupRatingTouchListener()
        setupPhotosRecycler()
        bindCommentLink()
    }

    private fun hasRating(): Boolean {
        return rating != 0
    }

    fun setSendClickHandler(handler: (() -> Unit)?) {
        // Replaces any earlier send listener. A null handler makes the tap do nothing.
        sendCommentView!!.setOnClickListener { view: View? -> invokeSendClick(handler, view) }
    }

    private fun invokeSendClick(handler: (() -> Unit)?, view: View?) {
        handler?.invoke()
    }


    fun setCommentClickHandler(handler: (() -> Unit)?) {
        // The listener goes on the link's clickable child view rather than on the link itself.
        commentLink!!.clickable.setOnClickListener { view: View? ->
            invokeCommentClick(handler, view)
        }
    }

    private fun invokeCommentClick(handler: (() -> Unit)?, view: View?) {
        handler?.invoke()
    }

    /**
     * The position indexes the selector's full paths. The image handler is called only for a
     * non-empty path whose file exists and can be read, and any other tap is silently ignored.
     */
    override fun onItemClicked(position: Int) {
        var selectedPhotos = PhotoSelector.getInstance().photoPaths;
        if(position < selectedPhotos.size){
            var path = selectedPhotos[position]
            if(path.isNotEmpty()){// check if file still exists
                val file = File(path)
                if(file.exists() && file.canRead()) {
                    if (showImageClickHandler != null) showImageClickHandler!!.invoke(path)
                }
            }
        }
    }

    /**
     * Removes the photo from the selector, then rebuilds the adapter from the new pairs. For
     * example, removing position 1 of 4 photos sends notifyItemRemoved(1) and then
     * notifyItemRangeChanged(1, 3), using the new preview count.
     */
    override fun onRemoveClicked(position: Int) {
        var selectedPhotos = PhotoSelector.getInstance().photoPaths;
        if(position < selectedPhotos.size) {
            PhotoSelector.getInstance().removePhoto(position)
            val freshFileNames = PhotoSelector.getInstance().previewPaths

            photosAdapter.setItems(getFilesAdapterData())
            photosAdapter.notifyItemRemoved(position)
            photosAdapter.notifyItemRangeChanged(position, freshFileNames.size)
        }
    }

    companion object
}
