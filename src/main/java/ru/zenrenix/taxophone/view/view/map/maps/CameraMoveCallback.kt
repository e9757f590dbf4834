package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1
import ru.alneria.sdk.map.CameraAnimatedMoveResult

/**
 * Runs when an animated camera move ends; the flag is set whatever the result.
 */
private class CameraMoveCallback(private val view: AllaLinMapView) : Function1<CameraAnimatedMoveResult, Unit> {
    
    override fun invoke(result: CameraAnimatedMoveResult) {
        view.cameraMoveAllowed = true
        
        // Nothing more to do if the map was released before the move finished.
        val map = view.map ?: return
        if (view.crossesZoomThreshold(map.camera.position.zoom.value)) {
            view.pinUpdatePending = true
            view.resetRippleState()
        }
    }
}
