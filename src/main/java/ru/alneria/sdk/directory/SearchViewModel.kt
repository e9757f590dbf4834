/*
 * Drives a search screen: text passed to setQuery flows through queryFlow, and each non-empty
 * value starts a suggest request whose results become list items, while performSearch or tapping a
 * suggest runs a full search. Both paths write _currentItems, which is combined with a visibility
 * flag to derive uiState, though several branches also set uiState directly. Configuration setters
 * store values in plain fields that are read only when the next query is built. Registered
 * SearchViewCallback listeners hear about chosen objects and about completed, failed, aborted and
 * closed searches. All coroutines run in a MainScope that onCleared cancels.
 */
package ru.alneria.sdk.directory

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.coordinates.distance
import ru.alneria.sdk.geometry.point
import ru.alneria.sdk.positioning.LocationService

internal class SearchViewModel internal constructor(options: SearchOptions) :
    ViewModel(), SearchViewConfigurator {

    /**
     * A private MainScope is used instead of the AndroidX viewModelScope extension, so it is not
     * cancelled automatically and onCleared must cancel it.
     */
    private val viewModelScope = MainScope()

    class Factory internal constructor(private val options: SearchOptions) : ViewModelProvider.Factory {
        // The unchecked cast assumes the provider asks for SearchViewModel; any other class fails
        // with a ClassCastException at the call site.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SearchViewModel(options) as T
    }

    /**
     * Mutable so setSearchType can swap the manager; requests already started keep running on the
     * previous one.
     */
    private var searchManager: SearchManager =
        ru.alneria.sdk.directory.searchManager(options.searchType, DGis.context())

    /**
     * Despite the Flow suffix, these are plain fields read when a query is built, so changing them
     * does not rerun the current query.
     */
    private var pageSizeFlow: Int = options.pageSize
    private var sortingTypeFlow: SortingType = options.sortingType

    private var suggestorTypeFlow: SuggestorType = options.suggestorType
    private var areaOfInterestFlow: GeoRect? = null
    private var spatialRestrictionsFlow: List<GeoPoint>? = null
    /**
     * Kept so a newer request can close the previous one before starting, and so hideSearchResults
     * can close both.
     */
    private var suggestFuture: Future<SuggestResult>? = null
    private var searchFuture: Future<SearchResult>? = null
    private var allowedSuggestedTypesFlow: List<SuggestedType> = listOf()
    /**
     * An empty list means no type filter, because the builders call setAllowedResultTypes only for
     * a non-empty list.
     */
    private var allowedSearchResulTypes: List<ObjectType> = listOf()

    private val queryFlow = MutableStateFlow("")
    private var locationSource: LocationService? = null
    /**
     * Makes Loading appear once per typing session rather than on every keystroke; it is reset
     * when the query becomes empty.
     */
    private var isSuggestEmittingForFirstTime: Boolean = true

    private val _currentItems = MutableStateFlow<List<SearchOrSuggestUiItem>>(listOf())

    private val _isResultsVisible = MutableStateFlow(false)
    fun showSearchResults() {
        _isResultsVisible.value = true
    }

    fun hideSearchResults() {
        suggestFuture?.close()
        searchFuture?.close()
        _isResultsVisible.value = false
    }

    init {
        viewModelScope.launch {
            // NoResults is chosen when the list is empty or hidden, Success otherwise; for
            // example, three items while hidden still give NoResults. States written directly
            // elsewhere, such as Loading, stay until items or visibility change again.
            _currentItems.combine(_isResultsVisible) { items, isResultsVisible ->
                if (items.isEmpty() || !isResultsVisible) {
                    _uiState.value = SearchUiState.NoResults
                } else {
                    _uiState.value = SearchUiState.Success(items)
                }
            }.stateIn(viewModelScope)
        }

        viewModelScope.launch {
            // StateFlow drops values equal to the current one, so setting the same query twice
            // starts no second suggest.
            queryFlow.collect { query ->
                suggestFuture?.close()
                if (query.isNotEmpty()) {
                    if (isSuggestEmittingForFirstTime) {
                        _uiState.value = SearchUiState.Loading
                        isSuggestEmittingForFirstTime = false
                    }
                    // The page size is reused as the suggest limit, and area, suggestor type and
                    // restrictions come from the current setter values.
                    val builder = SuggestQueryBuilder.fromQueryText(query)
                        .setLimit(pageSizeFlow)
                        .setAreaOfInterest(areaOfInterestFlow)
                        .setSuggestorType(suggestorTypeFlow)
                        .setSpatialRestriction(spatialRestrictionsFlow)
                    if (allowedSuggestedTypesFlow.isNotEmpty()) {
                        builder.setAllowedResultTypes(allowedSuggestedTypesFlow)
                    }
                    val suggestQuery = builder.build()
                    suggestFuture = searchManager.suggest(suggestQuery)
                    // On success each suggest is mapped to a UI item; on failure the list is
                    // cleared and NoResults shown.
                    suggestFuture?.onComplete({ suggestResult ->
                        if (suggestResult.suggests.isEmpty()) {
                            _currentItems.value = listOf()
                            _uiState.value = SearchUiState.NoResults
                        }
                        _currentItems.value =
                            suggestResult.suggests.map { suggest ->
                                suggest.toSuggestUiItem()
                            }
                    }, { _ ->
                        _currentItems.value = listOf()
                        _uiState.value = SearchUiState.NoResults
                    }
                    )
                } else {
                    // An empty query clears the list, tells each listener the search was aborted
                    // and re-arms the Loading state for the next typing.
                    suggestFuture?.close()
                    _currentItems.value = listOf()
                    searchResultCallback.forEach {
                        it.searchAborted()
                    }
                    isSuggestEmittingForFirstTime = true
                }
            }
        }
    }

    /**
     * Builds the query from the current text and settings; an empty text is still sent.
     */
    fun performSearch() {
        val builder = SearchQueryBuilder.fromQueryText(queryFlow.value)
            .setPageSize(pageSizeFlow)
            .setAreaOfInterest(areaOfInterestFlow)
            .setSpatialRestriction(spatialRestrictionsFlow)
            .setSortingType(sortingTypeFlow)
        if (allowedSearchResulTypes.isNotEmpty()) {
            builder.setAllowedResultTypes(allowedSearchResulTypes)
        }
        runSearch(builder.build())
    }

    /**
     * A perform-search suggest already carries a prepared query; its paging, area, restriction and
     * sorting are replaced with this view model's settings.
     */
    private fun performSearch(query: SearchQuery) {
        val builder = SearchQueryBuilder.fromQuery(query)
            .setPageSize(pageSizeFlow)
            .setAreaOfInterest(areaOfInterestFlow)
            .setSpatialRestriction(
                spatialRestrictionsFlow
            )
            .setSortingType(sortingTypeFlow)
        if (allowedSearchResulTypes.isNotEmpty()) {
            builder.setAllowedResultTypes(allowedSearchResulTypes)
        }
        runSearch(builder.build())
    }

    /**
     * Converts byte-based match ranges to character indices by decoding the matched bytes and
     * finding that text with indexOf. Example: in "café bar" a span at byte offset 6, length 3
     * decodes to "bar" (é takes two bytes), which indexOf finds at char 5, so chars 5 to 8 are
     * bolded.
     */
    private fun boldMatchedSubstrings(string: String, markedUpTexts: List<MarkedUpTextSpan>): SpannedString {
        // Span offsets and lengths index the UTF-8 bytes of the string.
        val stringBytes = string.toByteArray()
        val spannedString: Spannable = SpannableString.valueOf(string)
        for (element in markedUpTexts) {
            val offset = element.offset.toInt()
            val length = element.length.toInt()
            val substring = stringBytes.copyOfRange(offset, offset + length).decodeToString()
            val startIdx = string.indexOf(substring)
            val endIdx = startIdx + substring.length
            spannedString.setSpan(StyleSpan(Typeface.BOLD), startIdx, endIdx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Copied into an immutable SpannedString so callers cannot change the spans.
        return SpannedString(spannedString)
    }

    private fun runSearch(query: SearchQuery) {
        // The pending suggest is closed too, so the search request is the only one left open.
        suggestFuture?.close()
        searchFuture?.close()
        searchFuture = searchManager.search(query)
        searchFuture?.onComplete({ result ->
            result.firstPage?.let { searchPage ->
                if (searchPage.items.isEmpty()) _uiState.value = SearchUiState.NoResults
                _currentItems.value = searchPage.items.map { item ->
                    item.toSearchUiItem()
                }
                // Listeners get the raw directory objects of the first page only.
                searchResultCallback.forEach { callback ->
                    callback.searchCompletedSuccessfully(searchPage.items)
                }
            } ?: run {
                _currentItems.value = listOf()
                _uiState.value = SearchUiState.NoResults
                searchResultCallback.forEach { callback ->
                    callback.searchCompletedSuccessfully(listOf())
                }
            }
        }, { exc ->
            _currentItems.value = listOf()
            _uiState.value = SearchUiState.NoResults
            searchResultCallback.forEach { callback ->
                callback.searchCompletedWithException(exc.message ?: "")
            }
        }
        )
    }

    /**
     * The whole title is bold; a distance string is produced only when a last location and the
     * object's marker position are both present.
     */
    private fun DirectoryObject.toSearchUiItem(): SearchOrSuggestUiItem.SearchUiItem {
        val title = buildSpannedString {
            inSpans(StyleSpan(Typeface.BOLD)) {
                append(this@toSearchUiItem.title)
            }
        }
        val subtitle = buildSpannedString {
            append(this@toSearchUiItem.subtitle)
        }
        val distanceStr = locationSource?.lastLocation?.let {
            this.markerPosition?.point?.distance(GeoPoint(it.latitude, it.longitude))?.let { distance ->
                getFormattedKm(distance)
            }
        }
        val id = this.id
        return SearchOrSuggestUiItem.SearchUiItem(this, title, subtitle, distanceStr, id)
    }

    /**
     * Only object-handler suggests carry a directory object and a distance; other kinds get null
     * for both even when a location is known.
     */
    private fun Suggest.toSuggestUiItem(): SearchOrSuggestUiItem.SuggestUiItem {
        val lastLocation = locationSource?.lastLocation
        var directoryObject: DirectoryObject? = null
        var distanceStr: String? = null
        if (this.handler.isObjectHandler && lastLocation != null) {
            this.handler.asObjectHandler!!.item.markerPosition?.point?.distance(
                GeoPoint(lastLocation.latitude, lastLocation.longitude)
            )?.let { distance ->
                distanceStr = getFormattedKm(distance)
            }
            directoryObject = this.handler.asObjectHandler!!.item
        }
        val title = this.title.text
        val titleStr = boldMatchedSubstrings(title, this.title.matchedParts)
        val subtitle = this.subtitle.text
        val subtitleStr = boldMatchedSubstrings(subtitle, this.subtitle.matchedParts)
        val handler = this.handler

        return SearchOrSuggestUiItem.SuggestUiItem(directoryObject, titleStr, subtitleStr, distanceStr, handler)
    }

    private val _uiState: MutableStateFlow<SearchUiState> = MutableStateFlow(SearchUiState.NoResults)

    val uiState: StateFlow<SearchUiState> = _uiState

    private val adapterItemCallback = object : AdapterItemCallback {
        override fun searchItemTappedCallback(item: SearchOrSuggestUiItem.SearchUiItem) {
            // The tapped title becomes the displayed query, and every listener receives the chosen
            // object.
            _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), false)
            searchResultCallback.forEach {
                it.directoryObjectChosen(item.directoryObject)
            }
        }

        // The handler kinds are checked with separate ifs, so each kind follows its own branch.
        override fun suggestItemTappedCallback(item: SearchOrSuggestUiItem.SuggestUiItem) {
            if (item.handler.isObjectHandler) {
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), false)
                searchResultCallback.forEach {
                    it.directoryObjectChosen(item.handler.asObjectHandler!!.item)
                }
            }
            if (item.handler.isPerformSearchHandler) {
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), false)
                // Runs the suggest's own prepared query through the private performSearch
                // overload.
                performSearch(item.handler.asPerformSearchHandler!!.searchQuery)
            }
            if (item.handler.isIncompleteTextHandler) {
                queryFlow.value.toString()
                // For incomplete text, the handler's text replaces the query and no search is
                // started here.
                val queryText = item.handler.asIncompleteTextHandler!!.queryText
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(queryText, true)
            }
        }
    }

    fun getAdapterItemCallback() = adapterItemCallback

    /**
     * Listeners are notified in the order they were added; adding the same one twice notifies it
     * twice.
     */
    private val searchResultCallback: MutableList<SearchViewCallback> = mutableListOf()

    fun addSearchViewCallback(callback: SearchViewCallback) {
        searchResultCallback.add(callback)
    }

    fun closeSearch() {
        searchResultCallback.forEach {
            it.searchClosed()
        }
        // Listeners are told before the state changes to SearchClosed.
        _uiState.value = SearchUiState.SearchClosed
    }

    override fun onCleared() {
        viewModelScope.cancel()
    }

    /**
     * Like the other setters, this takes effect only on the next suggest or search built.
     */
    override fun setAllowedSearchResultTypes(allowedSearchResultTypes: List<ObjectType>) {
        allowedSearchResulTypes = allowedSearchResultTypes
    }
    override fun setAllowedSuggestedTypes(allowedSuggestedTypes: List<SuggestedType>) {
        allowedSuggestedTypesFlow = allowedSuggestedTypes
    }
    override fun setAreaOfInterest(areaOfInterest: GeoRect?) {
        areaOfInterestFlow = areaOfInterest
    }

    override fun setLocationProvider(locationService: LocationService?) {
        locationSource = locationService
    }

    override fun setPageSize(pageSize: Int) {
        pageSizeFlow = pageSize
    }

    fun setQuery(query: String) {
        // Visibility is set before the query so that the suggest results it triggers are shown
        // rather than masked as NoResults.
        _isResultsVisible.value = true
        queryFlow.value = query
    }

    override fun setSearchType(type: SearchType) {
        // A new manager is created from the global SDK context each time the type is set.
        searchManager = ru.alneria.sdk.directory.searchManager(type, DGis.context())
    }

    override fun setSortingType(sortingType: SortingType) {
        sortingTypeFlow = sortingType
    }

    override fun setSpatialRestrictions(geometries: List<GeoPoint>?) {
        spatialRestrictionsFlow = geometries
    }

    override fun setSuggestorType(suggestorType: SuggestorType) {
        suggestorTypeFlow = suggestorType
    }
}
