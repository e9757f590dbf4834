// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map's camera: its position, the view's size, the padding and the position point keep their state, and their
// channels tell each change; closing a handle drops nothing.
package ru.alneria.sdk.map

import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel

class Camera internal constructor(var position: CameraPosition) : AutoCloseable {
    private val _size = MutableStatefulChannel(ScreenSize())
    val sizeChannel: StatefulChannel<ScreenSize> = _size
    val paddingChannel: StatefulChannel<Padding> = MutableStatefulChannel(Padding())
    val positionPointChannel: StatefulChannel<CameraPositionPoint> = MutableStatefulChannel(CameraPositionPoint())

    val size: ScreenSize get() = sizeChannel.value
    val padding: Padding get() = paddingChannel.value
    val positionPoint: CameraPositionPoint get() = positionPointChannel.value

    fun setSize(size: ScreenSize) {
        _size.value = size
    }

    override fun close() {
    }
}
