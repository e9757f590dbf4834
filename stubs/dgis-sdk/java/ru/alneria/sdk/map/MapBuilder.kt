// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// builds a map from its sources, options and attributes; the map is ready at once.
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture

class MapBuilder {
    private val sources = mutableListOf<Source>()
    private val attributes = mutableMapOf<String, AttributeValue>()
    private var position: CameraPosition? = null

    fun addSource(source: Source) = apply { sources.add(source) }

    fun setDevicePpi(ppi: DevicePpi, density: DeviceDensity) = this

    fun setAttribute(name: String, value: AttributeValue) = apply { attributes[name] = value }

    fun setAttributes(values: kotlin.collections.Map<String, AttributeValue>) = apply { attributes.putAll(values) }

    fun setSystemFontIconSizeMultiplier(multiplier: Float) = this

    fun setFontIconSizeMultiplier(value: Float) = this

    fun setBackgroundColor(color: Color) = this

    fun setStyle(context: Context, styleFile: String) = this

    fun setPosition(position: CameraPosition?) = apply { this.position = position }

    fun createMap(context: Context): Future<Map> = ReadyFuture(Map().also { map ->
        position?.let { map.camera.position = it }
        (attributes["theme"]?.value as? String)?.let { map.theme = it }
    })
}

data class DevicePpi(val value: Int)

data class DeviceDensity(val value: Float)
