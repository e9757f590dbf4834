/*
 * Wraps a native handle and forwards calls to native code that create road events at a geographic
 * point with a text description, each returning a Future of AddEventResult. Accident, road-works
 * and other events also take a set of lanes, while camera, restriction and comment events do not.
 * The public constructor gets its handle from the static native _constructor using a Context, and
 * the internal one adopts an existing handle.
 */
package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint

class RoadEventManager : NativeObject {

    internal constructor(handle: Long) : super(handle)

    constructor(context: Context) : this(_constructor(context))

    // region External methods
    external fun createCamera(point: GeoPoint, description: String): Future<AddEventResult>
    external fun createAccident(point: GeoPoint, lanes: EnumSet<Lane>, description: String): Future<AddEventResult>
    external fun createOther(point: GeoPoint, lanes: EnumSet<Lane>, description: String): Future<AddEventResult>
    external fun createRoadWorks(point: GeoPoint, lanes: EnumSet<Lane>, description: String): Future<AddEventResult>
    external fun createRoadRestriction(point: GeoPoint, description: String): Future<AddEventResult>
    external fun createComment(point: GeoPoint, description: String): Future<AddEventResult>
    // endregion

    companion object {
        // JvmStatic exposes this as a static method for the native side.
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
