// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the SDK's view helpers.
package ru.alneria.sdk.ui

import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view when there is none. */
internal fun TextView.setTextAndVisibility(value: String?) {
    text = value
    visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** Density-independent pixels in pixels. */
internal fun dp(context: android.content.Context, value: Int): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()
