/*
 * Runs when an animated camera move to a given zoom completes, and either schedules a follow-up
 * move or re-enables camera moves.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.os.Handler
import android.os.Looper
import kotlin.jvm.functions.Function1
import ru.alneria.sdk.map.CameraAnimatedMoveResult
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition

private class CameraZoomHandler(
    private val zoom: Float,
    private val view: AllaLinMapView,
    private val position: MapGeoPosition
) : Function1<CameraAnimatedMoveResult, Unit> {

    override fun invoke(result: CameraAnimatedMoveResult) {
        if (zoom > 12.8f &&
            view.isRippleWithSingleAddress() &&
            view.isNotUserInteracted()) {
            // after a second, move again with a slightly smaller zoom
            Handler(Looper.getMainLooper()).postDelayed({
                // Each retry lowers the target by 0.05, so 13.0 becomes 12.95; on this branch
                // cameraMoveAllowed is left as it was.
                view.moveCameraToZoom(position, zoom - 0.05f)
            }, 1000L)
        } else {
            view.cameraMoveAllowed = true
        }
    }
}
