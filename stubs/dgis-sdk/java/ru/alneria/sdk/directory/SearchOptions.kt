// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the search widget's options, its model's states, list items, callbacks and configuration, and the search manager
// of a search type (the SDK's online manager, which is native).
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.map.Meter
import ru.alneria.sdk.positioning.LocationService

class SearchOptions(
    val searchType: SearchType = SearchType.ONLINE,
    val pageSize: Int = 10,
    val sortingType: SortingType = SortingType.BY_RELEVANCE,
    val suggestorType: SuggestorType = SuggestorType.OBJECT
) {
    companion object {
        fun fromAttributes(context: Context, attrs: AttributeSet) = SearchOptions()
    }
}

internal fun searchManager(type: SearchType, context: ru.alneria.sdk.Context): SearchManager =
    SearchManager.createOnlineManager(context)

/** A distance in kilometres with one decimal, e.g. "1.2 km". */
internal fun getFormattedKm(distance: Meter): String = String.format("%.1f km", distance.value / 1000f)

internal sealed class SearchUiState {
    object Loading : SearchUiState()
    object NoResults : SearchUiState()
    object SearchClosed : SearchUiState()
    class Success(val value: List<SearchOrSuggestUiItem>) : SearchUiState()
    class UpdatedQueryFromSuggest(val text: String, val shouldUpdateQuery: Boolean) : SearchUiState()
}

internal sealed class SearchOrSuggestUiItem(val title: CharSequence, val subtitle: CharSequence, val distance: String?) {
    class SearchUiItem(val directoryObject: DirectoryObject, title: CharSequence, subtitle: CharSequence,
                       distance: String?, val id: DgisObjectId?) : SearchOrSuggestUiItem(title, subtitle, distance)

    class SuggestUiItem(val directoryObject: DirectoryObject?, title: CharSequence, subtitle: CharSequence,
                        distance: String?, val handler: SuggestHandler) : SearchOrSuggestUiItem(title, subtitle, distance)
}

internal interface AdapterItemCallback {
    fun searchItemTappedCallback(item: SearchOrSuggestUiItem.SearchUiItem)
    fun suggestItemTappedCallback(item: SearchOrSuggestUiItem.SuggestUiItem)
}

interface SearchViewCallback {
    fun searchAborted() {}
    fun searchCompletedSuccessfully(items: List<DirectoryObject>) {}
    fun searchCompletedWithException(message: String) {}
    fun directoryObjectChosen(directoryObject: DirectoryObject) {}
    fun searchClosed() {}
}

interface SearchViewConfigurator {
    fun setAllowedSearchResultTypes(allowedSearchResultTypes: List<ObjectType>)
    fun setAllowedSuggestedTypes(allowedSuggestedTypes: List<SuggestedType>)
    fun setAreaOfInterest(areaOfInterest: GeoRect?)
    fun setLocationProvider(locationService: LocationService?)
    fun setPageSize(pageSize: Int)
    fun setSearchType(type: SearchType)
    fun setSortingType(sortingType: SortingType)
    fun setSpatialRestrictions(geometries: List<GeoPoint>?)
    fun setSuggestorType(suggestorType: SuggestorType)
}
