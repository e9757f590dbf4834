package ru.alneria.sdk

import ru.alneria.sdk.map.DgisSource
import ru.alneria.sdk.map.Source

/**
 * Creates the default <code>Source</code>.
 * @param context SDK context
 */
fun createDefaultSource(context: Context): Source {
    // Needs a context already returned by DGis.initialize.
    return DgisSource.createDgisSource(context)
}
