/*
 * Shows the road event marker icon, swapping the image when the event type changes and moving the
 * view to the model's marker position. The icon stays invisible until a first position arrives and
 * again after detaching.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import ru.alneria.sdk.R
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.platform.DirectUiThreadExecutor

class AddRoadEventMarker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AddRoadEventControl(context, attrs, defStyleAttr) {

    private val imageView: ImageView = run {
        View.inflate(context, R.layout.dgis_add_road_event_marker, this)
        findViewById<ImageView>(R.id.dgisAddRoadEventMarker).apply {
            visibility = View.INVISIBLE
        }
    }

    override fun attachToModel(model: AddRoadEventCardModel) {
        closeables.add(model.eventTypeChannel.connect(DirectUiThreadExecutor) { type ->
            imageView.setImageResource(type.toMarkerImage())
        })
        closeables.add(model.markerPositionChannel.connect {
            // Centres the image horizontally on the point and puts its bottom edge on it: point
            // (500, 1100) with a 40×60 image gives translation (480, 1040).
            translationX = it.x - imageView.width * 0.5f
            translationY = it.y - imageView.height
            imageView.visibility = View.VISIBLE
        })
    }

    override fun detachFromModel() {
        super.detachFromModel()
        imageView.visibility = View.INVISIBLE
    }
}
