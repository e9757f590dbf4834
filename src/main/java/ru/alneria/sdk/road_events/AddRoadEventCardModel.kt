/*
 * Keeps the form state for a new road event in stateful channels. UI callbacks write to these
 * channels, views observe them, and the lane and send flags are derived from them. The init block
 * subscribes to the camera, so the marker's screen point follows the camera position point inside
 * the padded view. onSendClicked submits the current values with the camera's map point and
 * publishes the outcome on resultChannel. close cancels pending sends and releases the camera and
 * its subscriptions.
 */
package ru.alneria.sdk.road_events

import java.util.EnumSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.Channel
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.map
import ru.alneria.sdk.map.Camera
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.mapChannels
import ru.alneria.sdk.platform.DirectUiThreadExecutor

class AddRoadEventCardModel(private val roadEventManager: RoadEventManager, private val map: Map) : AutoCloseable {

    private val _eventTypeChannel = MutableStatefulChannel(RoadEventType.ACCIDENT)
    val eventTypeChannel: StatefulChannel<RoadEventType> = _eventTypeChannel

    private val _lanesChannel = MutableStatefulChannel(EnumSet.noneOf(Lane::class.java))
    val lanesChannel: StatefulChannel<EnumSet<Lane>> = _lanesChannel

    /**
     * Lanes can be picked only for accidents, road works and other events; every other type maps
     * to false.
     */
    val canSelectLanesChannel: StatefulChannel<Boolean> = eventTypeChannel.map {
        it == RoadEventType.ACCIDENT ||
        it == RoadEventType.ROAD_WORKS ||
        it == RoadEventType.OTHER }

    private val _descriptionChannel = MutableStatefulChannel<String>("")
    val descriptionChannel: StatefulChannel<String> = _descriptionChannel

    private val _markerPositionChannel = MutableStatefulChannel(ScreenPoint(0f, 0f))
    val markerPositionChannel: StatefulChannel<ScreenPoint> = _markerPositionChannel

    // Comment, other and road restriction events can only be sent with a description.
    val canSendChannel: StatefulChannel<Boolean> =
        mapChannels(eventTypeChannel, descriptionChannel) {
            // Since && binds tighter than ||, this reads as (type is none of the three) ||
            // description is not empty: OTHER with "" gives false, and ACCIDENT with "" gives
            // true.
            type, description -> type != RoadEventType.COMMENT && type != RoadEventType.OTHER &&
                type != RoadEventType.ROAD_RESTRICTION || description.isNotEmpty()
        }

    private val _resultChannel = MutableChannel<AddEventResult>()
    val resultChannel: Channel<AddEventResult> = _resultChannel

    private val coroutineScope = MainScope()

    private val closeables = mutableListOf<AutoCloseable>()

    init {
        val camera = map.camera
        closeables.add(camera)
        // Each subscription gets the one value that changed and reads the other two from the
        // camera's current state.
        closeables.add(camera.sizeChannel.connect(DirectUiThreadExecutor) { size -> updateMarkerPosition(size, camera.positionPoint, camera.padding) })
        closeables.add(camera.paddingChannel.connect(DirectUiThreadExecutor) { padding -> updateMarkerPosition(camera.size, camera.positionPoint, padding) })
        closeables.add(camera.positionPointChannel.connect(DirectUiThreadExecutor) { point -> updateMarkerPosition(camera.size, point, camera.padding) })
    }

    /**
     * point.x and point.y act as ratios across the area left after padding: a width of 1000 with
     * left and right padding of 100 and x of 0.5 gives lerp(100, 900, 0.5) = 500.
     */
    private fun updateMarkerPosition(size: ScreenSize, point: CameraPositionPoint, padding: ru.alneria.sdk.map.Padding) {
        val left = padding.left
        val right = size.width - padding.right
        val top = padding.top
        val bottom = size.height - padding.bottom

        fun lerp(start: Float, stop: Float, ratio: Float): Float {
            return start + (stop - start) * ratio
        }

        val x = lerp(left, right, point.x)
        val y = lerp(top, bottom, point.y)
        _markerPositionChannel.value = ScreenPoint(x, y)
    }

    override fun close() {
        coroutineScope.cancel()
        for (closeable in closeables) {
            closeable.close()
        }
        // Clearing the list makes a second close skip closing the same objects again.
        closeables.clear()
    }

    fun onDescriptionEntered(description: String) {
        _descriptionChannel.value = description
    }

    fun onEventTypeClicked(type: RoadEventType) {
        _eventTypeChannel.value = type
    }

    fun onLaneClicked(lane: Lane) {
        // Works on a copy, so the set held by the channel is replaced rather than mutated;
        // clicking RIGHT on {LEFT} gives {LEFT, RIGHT}, and clicking LEFT then gives {RIGHT}.
        val newLanes = _lanesChannel.value.clone()
        if (newLanes.contains(lane)) {
            newLanes.remove(lane)
        } else {
            newLanes.add(lane)
        }
        _lanesChannel.value = newLanes
    }

    fun onSendClicked() {
        coroutineScope.launch {
            // A fresh camera handle is taken here, and use closes it right after the point is
            // read.
            val point = map.camera.use {
                it.position.point
            }
            val result = sendEvent(
                roadEventManager,
                eventTypeChannel.value,
                point,
                lanesChannel.value,
                descriptionChannel.value
            ).await()
            _resultChannel.send(result)
        }
    }
}
