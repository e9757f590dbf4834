// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a search request and its builder: the text (or the query it starts from), the page size, the area, the spatial
// restriction, the sorting and the allowed result types.
package ru.alneria.sdk.directory

import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

data class SearchQuery(
    val queryText: String = "",
    val pageSize: Int = 10,
    val areaOfInterest: GeoRect? = null,
    val spatialRestriction: List<GeoPoint>? = null,
    val sortingType: SortingType = SortingType.BY_RELEVANCE,
    val allowedResultTypes: List<ObjectType> = emptyList()
)

class SearchQueryBuilder private constructor(private var query: SearchQuery) {
    fun setPageSize(pageSize: Int) = apply { query = query.copy(pageSize = pageSize) }
    fun setAreaOfInterest(area: GeoRect?) = apply { query = query.copy(areaOfInterest = area) }
    fun setSpatialRestriction(points: List<GeoPoint>?) = apply { query = query.copy(spatialRestriction = points) }
    fun setSortingType(type: SortingType) = apply { query = query.copy(sortingType = type) }
    fun setAllowedResultTypes(types: List<ObjectType>) = apply { query = query.copy(allowedResultTypes = types) }
    fun build() = query

    companion object {
        fun fromQueryText(text: String) = SearchQueryBuilder(SearchQuery(text))
        fun fromQuery(query: SearchQuery) = SearchQueryBuilder(query)
    }
}

enum class SortingType { BY_RELEVANCE, BY_DISTANCE }

enum class ObjectType { BUILDING, BRANCH, ROUTE, STATION, ATTRACTION, ADM_DIV }

enum class SearchType { ONLINE, OFFLINE }
