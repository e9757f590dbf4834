/*
 * Shows the feedback left for one past order: star rating, comment text, chosen answers and
 * attached photos. The caller sets historyItem and then calls updateView, which runs bindRating,
 * bindComment and bindPhotos in that order. Each of these reads the feedback only after the item
 * reports its details as loaded. Answers come from the comment text before its first "(", or from
 * the feedback's attribute ids matched against the crew group's requirements when there is no "(".
 * The photo icon's end margin is set after a short delay, based on the measured width of the photo
 * row.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import app.history.PhotosAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseView
import requirements.RequirementsRepository
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils

class OrderHistoryRatingView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {
    /**
     * Set this before updateView. If it is null, the rating, texts and photos are hidden, but the
     * view's own visibility is left unchanged.
     */
    var historyItem: OrdersHistoryItem? = null


    lateinit var orderRatingBar: RatingBar
    lateinit var ratingCommentTextView: TextView
    lateinit var answersTextView: TextView
    lateinit var commentImageView: ImageView
    lateinit var photosRecyclerView: RecyclerView
    lateinit var photosIconImageView: ImageView

    /**
     * Created in setupPhotos during init, so setImageSelectionListener works as soon as the view
     * is constructed.
     */
    private lateinit var photosAdapter: PhotosAdapter

    init {
        initViews()
    }

    /**
     * Searches the requirements the repository holds for this crew type, widening the Int id to
     * Long for the comparison. A null type, a null or empty list, or no matching id all give null.
     * Elements that are not Requirement are skipped.
     */
    private fun findRequirement(type: CrewType?, requirementId: Int): Requirement? {
        type?.let {
            RequirementsRepository.getInstance().getRequirements(it)?.let { requirements ->
                if (requirements.isNotEmpty()) {
                    return requirements.filterIsInstance<Requirement>().firstOrNull { req -> req.getRequirementId() == requirementId.toLong() }
                }
            }
        }
        return null
    }

    /**
     * The order matters: the layout has to be inflated before bindViews can find its children, and
     * the lateinit fields have to be set before setupPhotos configures them.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_rating_view, this, true)
        bindViews()
        setupPhotos()
        bindRecyclerView(photosRecyclerView)
    }

    private fun setupPhotos() {
        photosAdapter = PhotosAdapter()
        // Horizontal row stacked from its end edge, which matters when the photos do not fill the
        // row.
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
            stackFromEnd = true
        }
        photosRecyclerView.layoutManager = layoutManager
        photosRecyclerView.adapter = photosAdapter

        commentImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment))
    }

    private fun bindViews() {
        orderRatingBar = findViewById(R.id.finish_order_rating)
        ratingCommentTextView = findViewById(R.id.order_history_comment)
        answersTextView = findViewById(R.id.order_history_answers)
        commentImageView = findViewById(R.id.order_history_comment_icon)
        photosRecyclerView = findViewById(R.id.order_history_photos)
        photosIconImageView = findViewById(R.id.order_history_photos_icon)

    }

    /**
     * Builds one line for each feedback attribute whose id matches a requirement of the order's
     * crew group. For example, ids 3 and 7 where only 7 is known give that one name followed by a
     * newline. This relies on historyItem being non-null, which bindComment has already checked.
     * If nothing matches, the answers text is cleared and hidden, and the comment icon is left as
     * the caller set it.
     */
    private fun showAnswers(feedback: Feedback?) {
        feedback?.attributes?.let { answers ->
            if (answers.isNotEmpty()) {
                val stringBuilder = StringBuilder()
                val crewType = historyItem!!.getCrewGroup()
                if (crewType != null) {
                    for (answer in answers) {
                        answer?.let {
                            val requirement = findRequirement(crewType, answer.getId())
                            requirement?.let { req->
                                stringBuilder.append(req.getName())
                                stringBuilder.append("\n")
                            }
                        }
                    }
                    if (stringBuilder.isNotEmpty()) {
                        answersTextView.text = stringBuilder
                        answersTextView.visibility = VISIBLE
                        commentImageView.visibility = VISIBLE
                        return
                    }
                }
            }
        }
        answersTextView.visibility = GONE
        answersTextView.text = null
    }

    /**
     * Splits the comment at its first "(": the tail becomes the comment and the head becomes the
     * answers. For example, "Clean car;Polite (great trip)" gives the comment "great trip" and the
     * answers "Clean car" and "Polite " on separate lines; spaces around each answer are kept.
     * When there is no "(", the whole string is the comment and the answers come from showAnswers.
     */
    private fun bindComment() {
        if (historyItem != null && historyItem!!.isDetailsLoaded()) {
            val feedback = historyItem!!.getFeedback()
            if (feedback != null) {
                if (!TextUtils.isEmpty(feedback.getComment())) {
                    //Вначале отображаем комментарий, если он есть
                    val openBracketIndex = feedback.getComment().indexOf("(")
                    if (openBracketIndex != -1) {
                        var comment = feedback.getComment().substring(openBracketIndex)
                        //Удаляем скобки и пустые символы
                        comment = comment.replace("[()]".toRegex(), "")
                        // Trims spaces and control characters, meaning every char up to ' '.
                        comment = comment.trim { it <= ' ' }
                        if (!TextUtils.isEmpty(comment)) {
                            ratingCommentTextView.text = comment
                            ratingCommentTextView.visibility = VISIBLE
                        } else {
                            ratingCommentTextView.visibility = GONE
                        }
                        // The answers text and its visibility are both set on this path.
                        val answersText = feedback.getComment().substring(0, openBracketIndex)
                        if (!TextUtils.isEmpty(answersText)) {
                            //Создаём список ответов
                            val answers = answersText.split(";").toTypedArray()
                            val answersJoined = TextUtils.join("\n", answers)
                            answersTextView.text = answersJoined
                            answersTextView.visibility = VISIBLE
                        } else {
                            answersTextView.text = null
                            answersTextView.visibility = GONE
                        }
                        commentImageView.visibility = VISIBLE
                    } else {
                        ratingCommentTextView.text = feedback.getComment()
                        ratingCommentTextView.visibility = VISIBLE
                        commentImageView.visibility = VISIBLE
                        showAnswers(feedback)
                    }
                    // The answers line gets a small gap above it whenever the comment string is
                    // non-empty, even if the bracket branch hid the comment row.
                    setAnswersTopMargin(context.resources.getDimension(R.dimen.small_margin).toInt())
                } else {
                    ratingCommentTextView.visibility = GONE
                    setAnswersTopMargin(0)
                    showAnswers(feedback)
                    // The icon follows whether any attributes exist, not whether showAnswers found
                    // names for them.
                    if (feedback.getAttributes() != null && feedback.getAttributes().isNotEmpty()) {
                        commentImageView.visibility = VISIBLE
                    } else {
                        commentImageView.visibility = GONE
                    }
                }
                // The view is shown whenever feedback exists and hidden when a loaded item has
                // none. bindRating applies the same rule, so the two calls agree.
                visibility = VISIBLE
            } else {
                ratingCommentTextView.text = null
                answersTextView.text = null
                ratingCommentTextView.visibility = GONE
                answersTextView.visibility = GONE
                visibility = GONE
            }
        } else {
            // When there is no item, or its details are not loaded yet, the texts are cleared, but
            // the comment icon and the view's own visibility are left unchanged.
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = GONE
            answersTextView.visibility = GONE
        }
    }

    private fun bindPhotos() {
        // Photos are bound only when details are loaded and the feedback has at least one photo.
        val canBindPhotos = historyItem?.run {
            isDetailsLoaded && feedback?.photos.isNullOrEmpty().not()
        } ?: false

        if(canBindPhotos) {
            // Reads the list again as a non-null value, and returns without changing anything if
            // it is null.
            val photos = historyItem?.feedback?.photos?:return
            photosRecyclerView.visibility = VISIBLE
            photosIconImageView.visibility = VISIBLE
            photosAdapter.setItems(photos)
            photosAdapter.notifyDataSetChanged()
            // Goes back to the first item after the data is replaced.
            photosRecyclerView.scrollToPosition(0)
            // Looper.myLooper() is non-null only on a thread that has a looper, such as the main
            // thread, so this must run on one. The margin is computed 250 ms later and reads
            // photosRecyclerView.width at that moment, not at this call.
            Handler(Looper.myLooper()!!)
                .postDelayed(
                    { setImagesIconMargin(photos.size) },
                    250L
                )
        } else
        {
            photosRecyclerView.visibility = GONE
            photosIconImageView.visibility = GONE
        }
    }

    /**
     * A positive rating is shown as stars. Zero or a negative rating resets the bar to 0 and hides
     * it. When details are not loaded, only the bar is hidden and its stored rating stays.
     */
    private fun bindRating() {
        if (historyItem != null && historyItem!!.isDetailsLoaded()) {
            val feedback = historyItem!!.getFeedback()
            if (feedback != null) {
                if (feedback.getRating() > 0) {
                    orderRatingBar.rating = feedback.getRating().toFloat()
                    orderRatingBar.visibility = VISIBLE
                } else {
                    orderRatingBar.setRating(0F)
                    orderRatingBar.visibility = GONE
                }
                setVisibility(VISIBLE)
            } else {
                orderRatingBar.setRating(0F)
                orderRatingBar.visibility = GONE
                setVisibility(GONE)
            }
        } else {
            orderRatingBar.visibility = GONE
        }
    }

    /**
     * Applies a top margin in pixels to the answers text.
     */
    private fun setAnswersTopMargin(dimenPixels: Int) {
        val answersLayoutParams = answersTextView.layoutParams as ViewGroup.MarginLayoutParams
        answersLayoutParams.topMargin = dimenPixels
        answersTextView.layoutParams = answersLayoutParams
        answersTextView.requestLayout()
    }

    /**
     * For example, an 80 px item width with 3 photos gives 240. In a 600 px list the row is not
     * full, so the margin is 240 plus normal_margin. In a 200 px list it is 200 plus
     * smallest_margin. With zero photos nothing changes.
     */
    private fun setImagesIconMargin(photoCount: Int) {
        if (photoCount == 0) {
            return
        }
        val itemWidth = context.resources.getDimension(R.dimen.images_list_item_width).toInt() * photoCount
        val listWidth = photosRecyclerView.width
        val photosListIsNotFull = itemWidth < listWidth
        //Больший отступ, когда список изображений не заполнен до конца
        val margin = context.resources.getDimension(
            if (photosListIsNotFull) R.dimen.normal_margin else R.dimen.smallest_margin
        ).toInt()
        setPhotosIconMargin(Math.min(itemWidth, listWidth) + margin)
    }

    /**
     * Adds small_margin to the given value and clamps the sum to at least 0 before using it as the
     * icon's end margin.
     */
    private fun setPhotosIconMargin(margin: Int) {
        val attrMargin = context.resources.getDimension(R.dimen.small_margin).toInt()
        val imagesIconLayoutParams = photosIconImageView.layoutParams as ViewGroup.MarginLayoutParams
        imagesIconLayoutParams.marginEnd = 0.coerceAtLeast(margin + attrMargin)
        photosIconImageView.layoutParams = imagesIconLayoutParams
        photosIconImageView.requestLayout()
    }

    /**
     * The rating is bound first and the comment second. Both set the view's own visibility, and
     * with the same result.
     */
    public override fun updateView() {
        bindRating()
        bindComment()
        bindPhotos()
    }

    /**
     * Passes on the Int the adapter reports for each item click.
     */
    fun setImageSelectionListener(imageClickHandler: (Int) -> Unit) {
        photosAdapter.setOnItemClickListener { imageClickHandler(it) }
    }

    companion object
}
