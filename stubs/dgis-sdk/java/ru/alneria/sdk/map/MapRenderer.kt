// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map's renderer and the surface it draws on: here nothing is drawn, so a frame is "rendered" at once.
package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel

class MapRenderer private constructor() : AutoCloseable {
    val fpsChannel: StatefulChannel<Fps> = MutableStatefulChannel(Fps(0))
    var maxFps: Fps? = null
        private set

    fun setMaxFps(maxFps: Fps?, powerSavingMaxFps: Fps?) {
        this.maxFps = maxFps
    }

    fun waitForRendering(): Future<Unit> = ReadyFuture(Unit)

    fun waitForLoading(): Future<Boolean> = ReadyFuture(true)

    fun takeSnapshot(copyrightPosition: Alignment): Future<ImageData> = ReadyFuture(ImageData())

    override fun close() {
    }

    companion object {
        fun create(map: Map) = MapRenderer()
    }
}

class MapSurfaceProvider private constructor() : AutoCloseable {
    var active = false
        private set

    fun setActive(active: Boolean) {
        this.active = active
    }

    override fun close() {
    }

    companion object {
        fun get(map: Map) = MapSurfaceProvider()
    }
}

enum class Alignment { BOTTOM_LEFT, BOTTOM_RIGHT }

class ImageData
