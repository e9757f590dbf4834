/*
 * Drives pause and resume for one crew marker's movement animation. Start stamps the key point's
 * start time and clears isHighlighted, and cancel sets it again, so onAnimationEnd can tell an
 * interrupted run from a finished one. A finished run advances to the next queued point or stores
 * nextKeyPoint as current; an interrupted one stores this point with its remaining time. The
 * animator is then dropped from the view's list.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import java.util.Queue
import kotlin.math.max
import app.map.model.MapMarkerDescriptor
import ru.alneria.sdk.map.Marker
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint

class MarkerAnimationListener(
    private val descriptor: MapMarkerDescriptor,
    private val view: AllaLinMapView,
    private val keyPoint: KeyPoint,
    private val duration: Long,
    private val keyPointQueue: Queue<*>,
    private val marker: Marker,
    private val nextKeyPoint: KeyPoint,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {

    override fun onAnimationCancel(animation: Animator) {
        // Android calls onAnimationEnd right after this, so the flag is what routes that call into
        // the paused branch.
        descriptor.isHighlighted = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!descriptor.isHighlighted) {
            if (descriptor.markerType == 1) {
                view.logDebug("animation finished")
            }
            if (keyPointQueue.isNotEmpty()) {
                // Cleared before advanceCrewMarker so the next move starts from the queue, not a
                // paused point.
                descriptor.currentKeyPoint = null
                view.advanceCrewMarker(marker)
            } else {
                descriptor.currentKeyPoint = nextKeyPoint
            }
        } else {
            if (descriptor.markerType == 1) {
                view.logDebug("animation canceled")
            }
            // remember how much of the animation is left so it can be resumed
            val elapsed = System.currentTimeMillis() - keyPoint.startTimestamp
            // Example: with a duration of 2000 ms, a stop 1500 ms after start leaves 500, and a
            // stop after 2500 leaves 0.
            keyPoint.actualDuration = max(duration - elapsed, 0L)
            descriptor.currentKeyPoint = keyPoint
        }
        view.markerAnimators.remove(animator)
    }

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {
        descriptor.isHighlighted = false
        if (descriptor.markerType == 1) {
            view.logDebug("animation start")
        }
        keyPoint.startTimestamp = System.currentTimeMillis()
        keyPoint.actualDuration = 0L
    }
}
