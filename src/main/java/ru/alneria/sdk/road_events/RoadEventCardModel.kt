/*
 * Turns a RoadEvent into display strings once, at construction, and exposes its photo, actions and
 * completion results through channels. Each new photoSize value cancels any running photo load and
 * starts a new one in the model's MainScope, which downloads the first photo's preview and
 * publishes the decoded bitmap in photoChannel. A removable event gets only a remove button model,
 * and any other event gets one button model per available action. The button models share this
 * scope and report through the completion channels. close() cancels the scope, then closes the
 * remover or actions and the photoSize subscription.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.annotation.StringRes
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.alneria.sdk.Channel
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Logger
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.await
import ru.alneria.sdk.http.HttpGlobal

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
    val lanes: String?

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
     * Passed to each action button model, which writes to it, and read by the card to call its
     * listener.
     */
    private val _actionCompletedChannel =
        MutableChannel<Pair<RoadEventActionType, ActionResult>>()

    /**
     * This channel is used by the road event
     * UI elements to trigger callback when specific action was completed.
     */
    val actionCompletedChannel: Channel<Pair<RoadEventActionType, ActionResult>> = _actionCompletedChannel

    /**
     * Written by the remove button model when removal finishes.
     */
    private val _removeCompletedChannel =
        MutableChannel<ActionResult>()

    /**
     * This channel is used by the road event UI elements to trigger callback
     * when an action (remove) was completed.
     */
    val removeCompletedChannel: Channel<ActionResult> = _removeCompletedChannel

    /**
     * Holds the remover or each action, plus the photoSize subscription, so close() releases them
     * together.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    /**
     * Shared with the button models, so cancelling it in close() also stops their pending work.
     */
    private val coroutineScope = MainScope()

    /** Road event actions. */
    val actions: List<RoadEventActionButtonModel>

    /**
     * Keeps only the latest load so an earlier request for a previous size is cancelled before a
     * new one starts.
     */
    private var photoLoadingJob: Job? = null

    init {
        name = event.name
        // An empty description becomes null.
        description = event.description.ifEmpty { null }
        lanes = event.lanes.toUiString(context)
        schedule = event.schedule?.toUiString(context)
        creationTime = event.timestamp?.toUiString(context)
        // An empty author name becomes null, so the card's listOfNotNull drops it.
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
            // Each action is owned here and closed in close().
            event.availableActions.map { action ->
                closeables.add(action)
                RoadEventActionButtonModelImpl(action, coroutineScope, _actionCompletedChannel)
            }
        }

        // Each new size value reloads the photo for that size.
        closeables.add(photoSize.connect { loadPhoto(event, it) })
    }

    private fun loadPhoto(event: RoadEvent, size: ScreenSize) {
        photoLoadingJob?.cancel()
        photoLoadingJob = coroutineScope.launch {
            try {
                // With no usable size or no photo, the coroutine ends and the previous bitmap
                // stays.
                val url = event.getPreviewUrl(size) ?: return@launch

                _photoChannel.value = loadBitmap(url)
            } catch (throwable: Throwable) {
                // A failed download or decode is logged and leaves the current photo unchanged.
                Logger.w("Failed to load RoadEvent photo:", throwable)
            }
        }
    }

    override fun close() {
        // Cancelling first stops in-flight loads and button work before the objects they use are
        // closed.
        coroutineScope.cancel()
        closeables.forEach { it.close() }
        closeables.clear()
    }
}

internal fun AuthorInfo.toUiString() = name

/**
 * Returns null for an empty set, otherwise lane names joined with ", " in enum declaration order,
 * with only the first letter of the first name uppercased; if the strings read "left" and "right",
 * the result is "Left, right".
 */
private fun EnumSet<Lane>.toUiString(context: Context): String? {
    if (this.isEmpty()) return null

    return map { lane ->
        @StringRes val resId = when (lane) {
            Lane.LEFT -> R.string.dgis_route_event_left_lane
            Lane.CENTER -> R.string.dgis_route_event_middle_lane
            Lane.RIGHT -> R.string.dgis_route_event_right_lane
        }
        context.getString(resId)
    }.mapIndexed { index, laneText ->
        if (index == 0 && laneText.isNotEmpty()) {
            laneText[0].toString().uppercase(Locale.ROOT) + laneText.substring(1)
        } else {
            laneText
        }
    }.joinToString()
}

/**
 * Elapsed up to 4 minutes, which includes any future timestamp since the difference is then
 * negative, gives the just-now string. Up to one day gives a relative span at minute resolution,
 * and anything older gives the date alone. For example, 90 minutes is 5,400,000 ms, above 240,000
 * and below 86,400,000, so it gets the relative form.
 */
private fun TimePoint.toUiString(context: Context): String {
    val now = System.currentTimeMillis()
    val nowMillis = now
    val eventMillis = timeFromEpoch.inMilliseconds
    val elapsedMillis = now - eventMillis

    val fourMinutesInMillis = 4 * DateUtils.MINUTE_IN_MILLIS
    if (elapsedMillis <= fourMinutesInMillis) {
        return context.getString(R.string.dgis_just_now)
    }

    val dayInMillis = DateUtils.DAY_IN_MILLIS
    if (elapsedMillis <= dayInMillis) {
        return DateUtils.getRelativeTimeSpanString(eventMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS).toString()
    }

    val flags = DateUtils.FORMAT_SHOW_DATE
    // Trailing periods are trimmed from the formatted date.
    return DateUtils.formatDateTime(context, eventMillis, flags).trimEnd('.')
}

internal suspend fun RoadEvent.getPreviewUrl(size: ScreenSize): String? {
    // A non-positive size means there is no usable size yet, so no photo is requested.
    if (size.width <= 0 || size.height <= 0) return null

    // There can be multiple photos, for now we show only the first one.
    val photo = photos().await().firstOrNull()

    return photo?.previewUrl(size)
}

/**
 * Throws on a failed download or a failed decode; loadPhoto catches both.
 */
internal suspend fun loadBitmap(url: String): Bitmap {
    val imageData = try {
        HttpGlobal.`$downloadData`(DGis.context(), url).await()
    } catch (throwable: Throwable) {
        throw RuntimeException("Failed to load bitmap '$url'", throwable)
    }
    // Decoding runs on the Default dispatcher rather than the caller's main-thread scope, and a
    // null result from BitmapFactory becomes an exception.
    return withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: throw RuntimeException("Failed to decode bitmap '$url'")
    }
}
