/*
 * For each index, builds a route polyline from a shared options array, skipping null entries and
 * those with fewer than two points. It adds the polyline to the map and records it in
 * routePolylines.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1
import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

private class PolylineAdder(
    private val count: Int,
    private val options: Array<PolylineOptions?>,
    private val view: AllaLinMapView
) : Function1<Long, Unit> {
    override fun invoke(index: Long) {
        // With count 3, index 1 reads options[2].
        val opts = options[count - index.toInt()]
        if (opts != null && opts.points.size >= 2) {
            try {
                val poly = Polyline(opts)
                view.mapObjectManager?.addObject(poly)
                view.routePolylines.add(poly)
            } catch (_: NativeException) {
                // a polyline the map engine rejects is skipped
            }
        }
    }
}
