package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.Channel
import ru.alneria.sdk.Logger
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel

/**
 * A model to build UI elements for [RoadEvent].
 */
class RoadEventCardModel internal constructor(
    event: RoadEvent,
    photoSize: StatefulChannel<ScreenSize>,
    context: Context,
) : AutoCloseable {

    /** Road event name. */
    val name: String

    /** Road event description. */
    val description: String?

    /** Road event lanes description. */
    val lanes: String

    /** Road event schedule. */
    val schedule: String?

    /** Road event creation time. */
    val creationTime: String?

    /** Road event author. Might be null. */
    val author: String?

    private val _photoChannel = MutableStatefulChannel<Bitmap?>(null)

    /** Road event photo. */
    val photoChannel: StatefulChannel<Bitmap?> = _photoChannel

    /**
     * Action results are sent to this channel by the buttons and forwarded by the card to
     * onActionCompleted.
     */
    private val _actionCompletedChannel =
        MutableChannel<Pair<RoadEventActionType, ActionResult>>()

    /**
     * This channel is used by the road event
     * UI elements to trigger callback when specific action was completed.
     */
    val actionCompletedChannel: Channel<Pair<RoadEventActionType, ActionResult>> = _actionCompletedChannel

    private val _removeCompletedChannel =
        MutableChannel<ActionResult>()

    /**
     * This channel is used by the road event UI elements to trigger callback
     * when an action (remove) was completed.
     */
    val removeCompletedChannel: Channel<ActionResult> = _removeCompletedChannel

    /**
     * Holds the remover or the actions, plus the photo size subscription, so that close releases
     * them all.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    private val coroutineScope = MainScope()

    /** Road event actions. */
    val actions: List<RoadEventActionButtonModel>

    private var photoLoadingJob: Job? = null

    /**
     * An empty description or author becomes null, so the card hides those fields instead of
     * showing blank text.
     */
    init {
        name = event.name
        description = event.description.ifEmpty { null }
        lanes = toUiString(event.lanes, context)
        schedule = event.schedule?.let { toUiString(it, context) }
        creationTime = event.timestamp?.let { toUiString(it, context) }
        author = event.author.toUiString().ifEmpty { null }

        val roadEventRemover = event.remover
        // A removable event offers only the remove action
        actions = if (roadEventRemover != null) {
            closeables.add(roadEventRemover)
            listOf(
                RemoveRoadEventActionButtonModel(
                    context,
                    roadEventRemover,
                    coroutineScope,
                    _removeCompletedChannel
                )
            )
        } else {
            event.availableActions.map { action ->
                closeables.add(action)
                RoadEventActionButtonModelImpl(action, coroutineScope, _actionCompletedChannel)
            }
        }

        // A stateful channel may deliver its current size at connect time, and every later size
        // change starts a new photo load.
        closeables.add(photoSize.connect { loadPhoto(event, it) })
    }

    private fun loadPhoto(event: RoadEvent, size: ScreenSize) {
        // Any earlier load is cancelled so that a slower request for an old size cannot overwrite
        // a newer photo.
        photoLoadingJob?.cancel()
        photoLoadingJob = coroutineScope.launch {
            try {
                // Without a preview URL for this size, the current photo is kept unchanged.
                val url = event.getPreviewUrl(size) ?: return@launch

                _photoChannel.value = loadBitmap(url)
            } catch (throwable: Throwable) {
                Logger.w("Failed to load RoadEvent photo:", throwable)
            }
        }
    }

    override fun close() {
        // The scope is cancelled first so that running loads and actions stop before the resources
        // they use are closed.
        coroutineScope.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
