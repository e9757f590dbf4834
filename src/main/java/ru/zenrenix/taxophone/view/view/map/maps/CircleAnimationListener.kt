/*
 * Cleans up an animated map circle once its animation stops, whether it was cancelled or finished
 * normally.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kotlin.jvm.internal.Ref
import ru.alneria.sdk.map.Circle

class CircleAnimationListener(
    private val circleRef: Ref.ObjectRef<Circle?>,
    private val view: AllaLinMapView,
    private val circle: Circle
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
        // Nulling the shared reference tells its holder the circle is gone; both callbacks do
        // this, so either way of stopping leaves no stale circle.
        circleRef.element = null
        view.removeCircle(circle)
        super.onAnimationCancel(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        circleRef.element = null
        view.removeCircle(circle)
        super.onAnimationEnd(animation)
    }
}
