// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// what a suggest request answers: the suggests, each with its marked-up title and subtitle and its handler (an
// object, a search to run, or a query text to complete).
package ru.alneria.sdk.directory

class SuggestResult(val suggests: List<Suggest> = emptyList())

class Suggest(val title: MarkedUpText, val subtitle: MarkedUpText, val handler: SuggestHandler)

class MarkedUpText(val text: String, val matchedParts: List<MarkedUpTextSpan> = emptyList())

/** A matched part, in UTF-8 bytes of the text. */
class MarkedUpTextSpan(val offset: Long, val length: Long)

class SuggestHandler private constructor(
    val asObjectHandler: ObjectSuggestHandler?,
    val asPerformSearchHandler: PerformSearchHandler?,
    val asIncompleteTextHandler: IncompleteTextHandler?
) {
    constructor(handler: ObjectSuggestHandler) : this(handler, null, null)
    constructor(handler: PerformSearchHandler) : this(null, handler, null)
    constructor(handler: IncompleteTextHandler) : this(null, null, handler)

    val isObjectHandler get() = asObjectHandler != null
    val isPerformSearchHandler get() = asPerformSearchHandler != null
    val isIncompleteTextHandler get() = asIncompleteTextHandler != null
}

class ObjectSuggestHandler(val item: DirectoryObject)

class PerformSearchHandler(val searchQuery: SearchQuery)

class IncompleteTextHandler(val queryText: String)
