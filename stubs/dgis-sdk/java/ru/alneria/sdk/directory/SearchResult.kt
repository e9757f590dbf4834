// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// what a directory search finds.
package ru.alneria.sdk.directory

class SearchResult
