// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// what a search answers: its first page of directory objects, if any.
package ru.alneria.sdk.directory

class SearchResult(val firstPage: Page? = null)

class Page(val items: List<DirectoryObject>)
