// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a suggest request and its builder: the text, the limit, the area, the suggestor, the spatial restriction and the
// allowed result types.
package ru.alneria.sdk.directory

import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

data class SuggestQuery(
    val queryText: String = "",
    val limit: Int = 10,
    val areaOfInterest: GeoRect? = null,
    val suggestorType: SuggestorType = SuggestorType.OBJECT,
    val spatialRestriction: List<GeoPoint>? = null,
    val allowedResultTypes: List<SuggestedType> = emptyList()
)

class SuggestQueryBuilder private constructor(private var query: SuggestQuery) {
    fun setLimit(limit: Int) = apply { query = query.copy(limit = limit) }
    fun setAreaOfInterest(area: GeoRect?) = apply { query = query.copy(areaOfInterest = area) }
    fun setSuggestorType(type: SuggestorType) = apply { query = query.copy(suggestorType = type) }
    fun setSpatialRestriction(points: List<GeoPoint>?) = apply { query = query.copy(spatialRestriction = points) }
    fun setAllowedResultTypes(types: List<SuggestedType>) = apply { query = query.copy(allowedResultTypes = types) }
    fun build() = query

    companion object {
        fun fromQueryText(text: String) = SuggestQueryBuilder(SuggestQuery(text))
    }
}

enum class SuggestorType { OBJECT, ROUTE_ENDPOINT }

enum class SuggestedType { OBJECT, CATEGORY, INCOMPLETE_TEXT }
