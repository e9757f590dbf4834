// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the options a map view is made with, and its theme.
package ru.alneria.sdk.map

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet

class MapOptions {
    var sources: List<Source>? = null
    var mapTheme: MapTheme? = null
    var renderMode: MapRenderMode? = null
    var maxFps: Fps? = null
    var powerSavingMaxFps: Fps? = null
    var styleFile: String? = null
    var position: CameraPosition? = null
    var mapAttributes: kotlin.collections.Map<String, AttributeValue> = emptyMap()
    var fontIconSizeMultiplier: Double? = null
    var copyrightInsetsSides: Int? = null

    companion object {
        fun fromAttributes(context: Context, attrs: AttributeSet) = MapOptions()
    }
}

enum class MapRenderMode { SURFACE, TEXTURE }

enum class CopyrightInsetsSide(val value: Int) {
    LEFT(1), TOP(2), RIGHT(4), BOTTOM(8);

    companion object {
        fun all() = 15
    }
}

data class Fps(val value: Int)

data class Color(val argb: Int)

class AttributeValue(val value: Any?)

data class MapTheme(val name: String, val loadingBackground: Color) {
    companion object {
        val defaultTheme = MapTheme("day", Color(0xFFF2F2F2.toInt()))
        val defaultDarkTheme = MapTheme("night", Color(0xFF1D1D1D.toInt()))
    }
}

/** Sets the map's style theme. */
internal fun setTheme(map: Map, theme: MapTheme) {
    map.theme = theme.name
}

internal fun Configuration.getNightMode() =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
