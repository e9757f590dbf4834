/*
 * Represents a native photo attached to a road event. Each property calls its private native
 * getter on every read, so nothing is cached on the Kotlin side. report and previewUrl call native
 * code directly.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.TimePoint

class RoadEventPhoto internal constructor(handle: Long) : NativeObject(handle) {
    private external fun _author(): AuthorInfo
    private external fun _photoUrl(): String
    private external fun _timestamp(): TimePoint
    private external fun _remover(): Remover

    val author: AuthorInfo get() = _author()

    val photoUrl: String get() = _photoUrl()

    val timestamp: TimePoint get() = _timestamp()

    val remover: Remover get() = _remover()

    external fun report(): Future<ActionResult>

    external fun previewUrl(size: ScreenSize): String

    companion object
}
