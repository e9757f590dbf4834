/*
 * Shows a road event in an inflated card layout. Setting event while attached, or attaching to a
 * window, rebuilds the views from a fresh RoadEventCardModel, and detaching tears that work down.
 * Every model, channel subscription and layout listener made during a rebuild goes into
 * closeables, which is closed and emptied before the next rebuild and on detach. Layout changes of
 * the photo view feed photoSize, which the model watches to fetch a preview of that size and send
 * back through photoChannel on the UI thread. Action and remove results reach the caller through
 * onActionCompleted and onRemoveCompleted.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.ui.setTextAndVisibility

/**
 * Default UI for a map object to display details of [RoadEvent].
 *
 * Or you can provide your own card and use [RoadEventCardModel] class to build UI from.
 */
@Suppress("JoinDeclarationAndAssignment")
class RoadEventCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.dgis_road_event_card, this)
    }

    /**
     * Set [RoadEvent].
     */
    var event: RoadEvent? = null
        set(value) {
            // Assigning an event equal to the current one keeps the existing model and
            // subscriptions.
            if (field == value) return

            field = value

            // While detached the event is only stored; onAttachedToWindow builds the UI from it
            // later.
            if (isAttachedToWindow) {
                attachToEvent(value)
            }
        }

    /** Called when an action on the event is completed. */
    var onActionCompleted: ((RoadEventActionType, ActionResult) -> Unit)? = null

    /** Called when removing the event is completed. */
    var onRemoveCompleted: ((ActionResult) -> Unit)? = null

    /**
     * Owns everything created by the last attachToEvent call; it must be closed before a rebuild
     * or the old model keeps running.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    /**
     * Shared with each model built here, so the photo size measured by this view drives which
     * preview size the model requests.
     */
    private val photoSize = MutableStatefulChannel(ScreenSize())

    private val nameView: TextView
    private val descriptionView: TextView
    private val lanesView: TextView
    private val scheduleView: TextView
    private val timestampAndUserView: TextView
    private val actionsView: ViewGroup
    private val photoView: ImageView

    init {
        nameView = findViewById(R.id.dgisRoadEventCardName)
        descriptionView = findViewById(R.id.dgisRoadEventCardDescription)
        lanesView = findViewById(R.id.dgisRoadEventCardLanes)
        scheduleView = findViewById(R.id.dgisRoadEventCardSchedule)
        timestampAndUserView = findViewById(R.id.dgisRoadEventCardTimestampAndUser)
        actionsView = findViewById(R.id.dgisRoadEventCardActions)
        photoView = findViewById(R.id.dgisRoadEventPhoto)
    }

    /**
     * Rebuilds the card from scratch, so calling it twice with the same event is harmless apart
     * from the reload work.
     */
    private fun attachToEvent(event: RoadEvent?) {
        closeables.forEach { it.close() }
        closeables.clear()
        actionsView.removeAllViews()
        actionsView.visibility = View.GONE

        event?.let {
            // The model is closed along with the channel subscriptions, which cancels its
            // coroutines and closes its actions or remover.
            val model = RoadEventCardModel(it, photoSize, context)
            closeables.add(model)
            nameView.setTextAndVisibility(model.name)
            descriptionView.setTextAndVisibility(model.description)
            lanesView.setTextAndVisibility(model.lanes)
            scheduleView.setTextAndVisibility(model.schedule)
            // joinToString uses ", ", so both parts give "time, author", one gives just that part,
            // and neither gives an empty string.
            timestampAndUserView.setTextAndVisibility(
                listOfNotNull(model.creationTime, model.author).joinToString()
            )
            // Bitmaps are applied through DirectUiThreadExecutor, since ImageView must be touched
            // on the UI thread.
            closeables.add(
                model.photoChannel.connect(DirectUiThreadExecutor) { bitmap ->
                    photoView.setImageBitmap(bitmap)
                }
            )
            closeables.add(
                model.actionCompletedChannel.connect {
                        action -> onActionCompleted?.invoke(action.first, action.second) }
            )

            closeables.add(
                model.removeCompletedChannel.connect {
                        result -> onRemoveCompleted?.invoke(result) }
            )

            // The action row stays GONE, as set above, when the model offers no actions.
            if (model.actions.isNotEmpty()) {
                model.actions.forEach { action ->
                    val actionView = RoadEventActionButton(action, context)
                    // Weight 1 on each button lets them share the container's space evenly.
                    actionsView.addView(actionView,
                        LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT,
                            1.0f
                        )
                    )
                }
                actionsView.visibility = View.VISIBLE
            }
            // The size is the view's new bounds, for example left 0, right 300, top 10, bottom 210
            // gives 300 by 200, which makes the model reload the photo.
            val layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                photoSize.value = ScreenSize(right - left, bottom - top)
            }
            photoView.addOnLayoutChangeListener(layoutListener)
            // Wrapping the removal as an AutoCloseable means the listener goes away with the model
            // on rebuild or detach.
            closeables.add(AutoCloseable { photoView.removeOnLayoutChangeListener(layoutListener) })
        } ?: run {
            // With no event, each text view is passed null and the photo is cleared, and no model
            // is created.
            nameView.setTextAndVisibility(null)
            descriptionView.setTextAndVisibility(null)
            lanesView.setTextAndVisibility(null)
            scheduleView.setTextAndVisibility(null)
            timestampAndUserView.setTextAndVisibility(null)
            photoView.setImageBitmap(null)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachToEvent(event)
    }

    /**
     * Only the subscriptions and model are released; event is kept so a later attach rebuilds the
     * same card.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        closeables.forEach { it.close() }
        closeables.clear()
    }
}
